/*
 * Backs a RecyclerView chat transcript in which each MessBean becomes a row laid out on the left
 * when its request has no position flag and on the right when it has one. onBindViewHolder picks
 * one of five sub-layouts (image, file, voice, clickable text, plain text) by looking for markers
 * in the message content. It then fills that sub-layout, sets the send-status indicator and wires
 * click handlers for preview, opening the file, playback and resend. Send indicators are kept in
 * mCustomProgressViewList so that cleanSendDelayListener can cancel pending timeouts, and the
 * clicked voice position is held in a static field shared by every instance.
 */
package chat.icloudsoft.userwebchatlib.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.ClickTextBean;
import chat.icloudsoft.userwebchatlib.data.bean.ImageBean;
import chat.icloudsoft.userwebchatlib.data.bean.MatchBean;
import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.data.local.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.ui.activity.PreViewActivitiy;
import chat.icloudsoft.userwebchatlib.utils.CallOtherOpenFile;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.DataTemp;
import chat.icloudsoft.userwebchatlib.utils.FileType;
import chat.icloudsoft.userwebchatlib.utils.InitEmojiUtils;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.MatchUtils;
import chat.icloudsoft.userwebchatlib.utils.SPUtil;
import chat.icloudsoft.userwebchatlib.utils.TextUtil;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.widget.ClickListView;
import chat.icloudsoft.userwebchatlib.widget.CustomProgressView;
import chat.icloudsoft.userwebchatlib.widget.DialogEventCallBack;
import chat.icloudsoft.userwebchatlib.widget.DialogManager;
import chat.icloudsoft.userwebchatlib.widget.GifTextView;
import chat.icloudsoft.userwebchatlib.widget.component.record.MediaManager;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: 会话详情列表
 */
public class SessionDetailAdapter extends RecyclerView.Adapter<SessionDetailAdapter.SessionViewHolder> {
    private static final String TAG = "SessionDetailAdapter";
    private Context mContext;
    private List<MessBean> mData;
    /**
     * Held only; no method shown here reads it.
     */
    private final RecyclerView lv;
    /**
     * Written by setScollStatus and not read anywhere else shown.
     */
    private int scrollStatus;
    /**
     * Avatar URL read once in the constructor; an empty string means no avatar is loaded for sent
     * rows.
     */
    private String mLogo;
    private OnItemClickListener mOnItemClickListener;
    private static Gson gson;
    private FailSendMessageListener mFailSendMessageListener;
    private DelaySendMessageListener mDelaySendMessageListener;
    private LayoutInflater inflater;
    /**
     * Both widths are fractions of the screen width set in the constructor and feed the
     * voice-bubble width formula in onBindViewHolder.
     */
    private int mMaxItemWidth;//最大音频宽度
    private int mMinTtemWidth;//最小音频宽度
    /**
     * Static, so it is shared by every adapter instance and survives rebinding; -1 means no voice
     * row has been clicked yet.
     */
    private static int mOnClickPosition = -1;//标识用户点击哪条音频
    /**
     * Gets one entry per call to initFailEvent(CustomProgressView, RequestBean), so a reused view
     * can appear several times; it is set to null by cleanSendDelayListener and stays null
     * afterwards.
     */
    private ArrayList<CustomProgressView> mCustomProgressViewList = new ArrayList<>();
    /**
     * Holds only the most recently created delay listener; each view keeps its own through
     * setSendDelayListener.
     */
    private CustomProgressView.SendDelayListener mSendDelayListener;

    static {
        gson = new Gson();
    }

    /**
     * Lazily matches a bracketed run of non-whitespace, for example "[abc]" in "x[abc]y", and
     * stops at the first closing bracket.
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    /**
     * 列表项监听事件回调
     */
    public interface OnItemClickListener {
        /**
         * Receives the holder's current layout position, not the position at bind time.
         */
        void OnItemClick(View v, int position);

        void OnLongItemClick(View v, long position);
    }

    /**
     * 失败 发送消息回调监听
     */
    public interface FailSendMessageListener {
        /**
         * flag is 0 for text, 1 for voice and 2 for image, as chosen in the resend dialog; msg is
         * the content or the local path.
         */
        void sendMessage(int flag, String msg, Dialog dialog, float total);
    }

    /**
     * 延迟符号倒计时后调用
     */
    public interface DelaySendMessageListener {
        void onDelay();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public List<MessBean> getDataList() {
        return mData;
    }

    /**
     * list is kept by reference rather than copied, so later changes made through getDataList or
     * the remove methods affect what is displayed.
     */
    public SessionDetailAdapter(Context context, List<MessBean> list, RecyclerView lv) {
        this.mContext = context;
        this.mData = list;
        this.lv = lv;
        // The prefs default is "", which the bind code treats as no custom avatar.
        mLogo = SPUtil.getString(mContext, Constant.Sp_Name_Ucc, "CUSTOM_LOGO_KEY", "");
        LogUtil.showLogI(TAG, mData.size() + "");
        inflater = LayoutInflater.from(mContext);
        WindowManager mWManage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics mMetrics = new DisplayMetrics();
        mWManage.getDefaultDisplay().getMetrics(mMetrics);
        // For example, a 1080 px wide screen gives a maximum of 648 px and a minimum of 162 px.
        mMaxItemWidth = (int) (mMetrics.widthPixels * 0.6f);
        mMinTtemWidth = (int) (mMetrics.widthPixels * 0.15f);
    }

    @Override
    public int getItemViewType(int position) {
        MessBean bean = mData.get(position);
        // 1: 接收的消息, 2: 发送的消息
        return bean.getImcc().getRequest().getpositionFlag() == null ? 1 : 2;

    }

    @Override
    public SessionViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View mView = null;
        // Only types 1 and 2 are handled, matching the two values getItemViewType can return.
        switch (viewType) {
            case 1:
                mView = View.inflate(mContext, R.layout.type_session_left_layout, null);
                break;
            case 2:
                mView = View.inflate(mContext, R.layout.type_session_right_layout, null);
                break;
        }
        SessionViewHolder holder = new SessionViewHolder(mView);
        return holder;
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, final int position) {
        // The click listeners are attached only if a listener was registered before binding; rows
        // bound earlier do not pick one up until they are rebound.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // getLayoutPosition is read at click time so a recycled or shifted holder
                    // reports its current row rather than the one it was first bound to.
                    mOnItemClickListener.OnItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.OnLongItemClick(holder.itemView, holder.getLayoutPosition());
                    return true;
                }
            });
        }
        // The previous message is used only to decide whether to show a timestamp above this one.
        MessBean bean = mData.get(position);
        MessBean.ImccBean.RequestBean request = bean.getImcc().getRequest();
        MessBean.ImccBean.RequestBean.MessageBean message = request.getMessage();
        LogUtil.showLogI(TAG, "Request:" + request.toString());
        MessBean.ImccBean.RequestBean.MessageBean pre = null;
        if (position > 0) {
            pre = mData.get(position - 1).getImcc().getRequest().getMessage();
        }
        // recordTime returns 0 when either message or either datetime is missing, so the first row
        // always shows its time; for later rows the time is shown only when this message comes at
        // least 180000 ms after the previous one.
        if (recordTime(message, pre) >= 0) {
            holder.mItemTime.setVisibility(View.VISIBLE);
            String time = TimeUtil.getTime(Long.valueOf(message.getDatetime()));
            holder.mItemTime.setText(time);
        } else {
            // INVISIBLE rather than GONE, so the time slot still takes up space.
            holder.mItemTime.setVisibility(View.INVISIBLE);
        }
        String imgPath = request.getimgPath();
        // Content markers are checked in order (img, file, voice, TEXT_CMD/TEXT_LINK), so content
        // containing both "img" and "file" is shown as an image; the first three branches also
        // need a local path.
        if (message.getContent().contains("img") && imgPath != null) {
            initImageEvent(request, holder.mIvDetail);
            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.VISIBLE);
            holder.mFileContent.setVisibility(View.GONE);
            holder.mVoiceContent.setVisibility(View.GONE);
            holder.mClickTextContent.setVisibility(View.GONE);
            // Only sent rows get the custom avatar; received rows keep whatever the layout
            // supplies.
            if (getItemViewType(position) == 2) {
                if (!TextUtil.isEmpty(mLogo)) {
                    Picasso.with(mContext).load(mLogo)
                            .error(R.drawable.imcc_user_online).into(holder.mImgHead);
                }
            }
            if (imgPath != null && !TextUtils.isEmpty(imgPath)) {
                Picasso.with(mContext).load("file://" + imgPath).into(holder.mIvDetail);
            }
            initMessStatus(holder.mCustomImgProgressView, request);
            initFailEvent(holder.mCustomImgProgressView, position);
        } else if (message.getContent().contains("file") && imgPath != null) {
            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.VISIBLE);
            holder.mVoiceContent.setVisibility(View.GONE);
            holder.mClickTextContent.setVisibility(View.GONE);
            if (imgPath != null && !TextUtil.isEmpty(imgPath)) {
                File file = new File(imgPath);
                initFileEvent(file, holder.mFileDetail);
                int resid = FileType.getResuorceIdByPath(imgPath);
                // The size and name come from the file on disk, so a missing file shows size 0
                // under its path's last segment.
                String fileSize = TextUtil.getSizeSting(file.length());
                String fileName = file.getName();
                holder.mFileLogo.setBackgroundResource(resid);
                holder.mFileName.setText(fileName);
                holder.mFileSize.setText(fileSize);
            }
            if (getItemViewType(position) == 2) {
                if (!TextUtil.isEmpty(mLogo)) {
                    Picasso.with(mContext).load(mLogo)
                            .error(R.drawable.imcc_user_online).into(holder.mFileHead);
                }
            }
            initMessStatus(holder.mCustomFileProgressView, request);
        } else if (message.getContent().contains("voice") && imgPath != null) {
            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.GONE);
            holder.mVoiceContent.setVisibility(View.VISIBLE);
            holder.mClickTextContent.setVisibility(View.GONE);
            if (imgPath != null && !TextUtil.isEmpty(imgPath)) {
                // The background is reset only for rows other than the last clicked one, so a
                // rebind does not overwrite the animation of the voice message being played.
                if (mOnClickPosition != position) {
                    if (request.getpositionFlag() != null) {
                        holder.mVoiceAnima.setBackgroundResource(R.drawable.adj);
                    } else {
                        holder.mVoiceAnima.setBackgroundResource(R.drawable.adj_left);
                    }
                }
                initVoiceAnima(holder.mViewLength, holder.mVoiceAnima, bean, position);
                // The unread marker is shown only on received voice messages whose read flag is
                // still null; sent messages never show it.
                if (request.getpositionFlag() == null) {
                    if (request.getvoiceReadFlag() != null) {
                        holder.mImgRecordFlag.setVisibility(View.GONE);
                    } else {
                        holder.mImgRecordFlag.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mImgRecordFlag.setVisibility(View.GONE);
                }
            }
            // MediaPlayer.create returns null when the source cannot be prepared; in that case the
            // duration, width, avatar, status and resend handler are all left untouched for this
            // row.
            MediaPlayer mediaPlayer = MediaPlayer.create(mContext, Uri.parse(request.getimgPath()));
            if (mediaPlayer != null) {
                // Whole seconds, truncated; any clip under one second gives 0.
                int pTime = mediaPlayer.getDuration() / 1000;
                // 只用于读取时长，读取后释放播放器
                mediaPlayer.release();
                if (pTime == 0) {
                    // A duration of 0 is shown as 1'' while the width below still uses 0, giving
                    // the minimum width.
                    holder.mTvRecordTime.setText(1 + "''");
                } else {
                    holder.mTvRecordTime.setText(pTime + "''");
                }
                ViewGroup.LayoutParams lp = holder.mViewLength.getLayoutParams();
                // Width grows by max/60 pixels per second; on the 1080 px example, 10 s gives 162
                // + 10.8*10 = 270 px.
                int ReLength = (int) (mMinTtemWidth + (mMaxItemWidth / 60f) * pTime);
                lp.width = ReLength;
                // Clips of 30 s or more are capped at min + half of max, 486 px in the same
                // example.
                if (pTime >= 30) {
                    lp.width = (int) (mMinTtemWidth + (mMaxItemWidth / 60f) * 30);
                }
                if (getItemViewType(position) == 2) {
                    if (!TextUtil.isEmpty(mLogo)) {
                        Picasso.with(mContext).load(mLogo)
                                .error(R.drawable.imcc_user_online).into(holder.mLogoVoice);
                    }
                }
                initMessStatus(holder.mCustomVoiceProgressView, request);
                initFailEvent(holder.mCustomVoiceProgressView, position);
            }
        } else if (message.getContent().contains("TEXT_CMD")
                || message.getContent().contains("TEXT_LINK")) {
            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.GONE);
            holder.mVoiceContent.setVisibility(View.GONE);
            holder.mClickTextContent.setVisibility(View.VISIBLE);
            // A fresh child adapter is built on every bind from the parsed clickable segments.
            List<ClickTextBean> mClickTextDatas = MatchUtils.matchClickString(message.getContent());
            SessionDetailClickAdapter mClickAdapter = new SessionDetailClickAdapter(mContext, mClickTextDatas);
            holder.mClickDescText.setAdapter(mClickAdapter);
        } else {
            holder.mTextContent.setVisibility(View.VISIBLE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.GONE);
            holder.mVoiceContent.setVisibility(View.GONE);
            holder.mClickTextContent.setVisibility(View.GONE);
            SpannableString sp = new SpannableString(message.getContent());
            // Emoji codes are bracketed runs of ASCII letters, digits or CJK ideographs, for
            // example "[abc]".
            String regex = "\\[[0-9a-zA-Z\\u4e00-\\u9fa5]+\\]";
            List<MatchBean> list = MatchUtils.matchDesc(regex, message.getContent(), InitEmojiUtils.mFaceMap);
            for (int i = 0; i < list.size(); i++) {
                MatchBean match = list.get(i);
                // Entries without a desc did not match a face in the map and are left as plain
                // text.
                if (match.desc != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), match.drawable_id);
                    if (bitmap != null) {
                        ImageSpan mImageSpan = new ImageSpan(mContext, bitmap);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image from spreading to text inserted
                        // at either edge of the span.
                        sp.setSpan(mImageSpan, match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if (getItemViewType(position) == 2) {
                if (!TextUtil.isEmpty(mLogo)) {
                    Picasso.with(mContext).load(mLogo)
                            .error(R.drawable.imcc_user_online).into(holder.mLogoText);
                }
            }
            holder.mDescText.setText(sp);
            initMessStatus(holder.mCustomMsgProgressView, request);
            initFailEvent(holder.mCustomMsgProgressView, position);
        }
    }

    /**
     * sendStatus "1" marks success, "2" failure and null still sending; any other value leaves the
     * view's state unchanged but still registers the timeout listener.
     */
    private void initMessStatus(CustomProgressView mCustomProgressView, MessBean.ImccBean.RequestBean request) {
        if (request.getsendStatus() != null) {
            if (request.getsendStatus().equals("1")) {//消息发送成功
                mCustomProgressView.SendMessageSuccess();
            } else if (request.getsendStatus().equals("2")) {//消息发送失败
                mCustomProgressView.SendMessageFail();
            }
        } else {//消息正在发送
            mCustomProgressView.SendMessageing();
        }
        initFailEvent(mCustomProgressView, request);

    }

    /**
     * 用户点击音频文件
     */
    private void initVoiceAnima(View mViewLength, final View mVoiceAnima, final MessBean bean, final int position) {
        mViewLength.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mOnClickPosition = position;
                MediaManager.getInstant().playSound(mVoiceAnima, bean);
                DbMessTransUtils.UpdateUserVoiceReadFlag(bean.getImcc().getRequest().getmsgID(), "1");
                setRecordFlag(position);
            }
        });
    }

    /**
     * 用户点击图片文件
     */
    private void initImageEvent(final MessBean.ImccBean.RequestBean requestBean, ImageView mIvDetail) {
        mIvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                List<ImageBean> mImageDatas = new ArrayList<>();
                // The list was just created, so this call removes nothing.
                mImageDatas.clear();
                ImageBean bean = new ImageBean();
                bean.path = requestBean.getimgPath();
                // Passes along the sent/received marker so the preview gets the same flag that
                // drives the row side.
                bean.imgPositionFlag = requestBean.getpositionFlag();
                mImageDatas.add(bean);
                DataTemp.mImageList = mImageDatas;
                Intent intent = new Intent(mContext, PreViewActivitiy.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 用户点击文件
     */

    private void initFileEvent(final File file, RelativeLayout mFileDetail) {
        mFileDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                CallOtherOpenFile.openFile(mContext, file);
            }
        });
    }

    /**
     * 监听消息超时
     */
    private void initFailEvent(CustomProgressView mCustomProgressView, final MessBean.ImccBean.RequestBean requestBean) {
        // The list is null after cleanSendDelayListener, so views bound after that are not
        // tracked.
        if (mCustomProgressViewList != null) {
            mCustomProgressViewList.add(mCustomProgressView);
        }
        mSendDelayListener = new CustomProgressView.SendDelayListener() {
            @Override
            public void delay() {
                DbMessTransUtils.UpdateUserSendStatus(requestBean.getmsgID(), "2");
                requestBean.setsendStatus("2");
                // A full refresh rebinds every row, including this one, with its new status.
                notifyDataSetChanged();
                // The flag marks the view as timed out; cleanSendDelayListener calls setCleanDelay
                // only on views with the flag set.
                mCustomProgressView.setFlag(true);
            }
        };
        mCustomProgressView.setSendDelayListener(mSendDelayListener);
    }

    /**
     * Calls setCleanDelay on tracked views whose flag is set, then drops the list and listener;
     * afterwards no further views are tracked, so it belongs at the end of the adapter's use.
     */
    public void cleanSendDelayListener() {
        if (mCustomProgressViewList != null) {
            for (CustomProgressView mView : mCustomProgressViewList) {
                if (mView != null) {
                    if (mView.isFlag()) {
                        mView.setCleanDelay();
                    }
                }
            }
        }
        mCustomProgressViewList = null;
        mSendDelayListener = null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 会话列表项中各类消息的视图
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView mItemTime;//消息的显示时间

        //文字消息类型
        RelativeLayout mTextContent;
        ImageView mLogoText;
        CustomProgressView mCustomMsgProgressView;
        GifTextView mDescText;

        //图片消息类型
        RelativeLayout mImgContent;
        ImageView mImgHead;
        ImageView mIvDetail;
        CustomProgressView mCustomImgProgressView;

        //文件消息类型
        RelativeLayout mFileContent;
        ImageView mFileHead;
        CustomProgressView mCustomFileProgressView;
        RelativeLayout mFileDetail;
        ImageView mFileLogo;
        TextView mFileName;
        TextView mFileSize;

        //音频消息类型
        RelativeLayout mVoiceContent;
        ImageView mLogoVoice;
        CustomProgressView mCustomVoiceProgressView;
        TextView mTvRecordTime;
        ImageView mImgRecordFlag;//录音状态标志
        View mViewLength;
        View mVoiceAnima;

        //点击文字消息类型
        RelativeLayout mClickTextContent;
        ClickListView mClickDescText;

        public SessionViewHolder(View itemView) {
            super(itemView);
            mItemTime = (TextView) itemView.findViewById(R.id.type_session_text_time);
            //文字消息类型
            mTextContent = (RelativeLayout) itemView.findViewById(R.id.type_session_text_content);
            mDescText = (GifTextView) itemView.findViewById(R.id.type_session_text_gif_desc);
            mLogoText = (ImageView) itemView.findViewById(R.id.type_session_text_head);
            //图片消息类型
            mImgContent = (RelativeLayout) itemView.findViewById(R.id.type_session_img_content);
            mImgHead = (ImageView) itemView.findViewById(R.id.type_session_img_head);
            //文字消息类型
            mCustomMsgProgressView = (CustomProgressView) itemView.findViewById(R.id.type_session_text_item_custom_progress);
            //图片消息类型
            mCustomImgProgressView = (CustomProgressView) itemView.findViewById(R.id.type_session_img_custom_progress);
            mIvDetail = (ImageView) itemView.findViewById(R.id.type_session_detail_iV);
            //文件消息类型
            mFileContent = (RelativeLayout) itemView.findViewById(R.id.type_session_file_content);
            mFileHead = (ImageView) itemView.findViewById(R.id.type_session_file_head);
            mCustomFileProgressView = (CustomProgressView) itemView.findViewById(R.id.type_session_file_custom_progress);
            mFileDetail = (RelativeLayout) itemView.findViewById(R.id.type_session_detail_file_vv);
            mFileLogo = (ImageView) itemView.findViewById(R.id.type_session_detail_file_logo_iv);
            mFileName = (TextView) itemView.findViewById(R.id.type_session_detail_file_name_tv);
            mFileSize = (TextView) itemView.findViewById(R.id.type_session_detail_file_size_tv);
            //音频消息类型
            mVoiceContent = (RelativeLayout) itemView.findViewById(R.id.type_session_voice_content);
            mTvRecordTime = (TextView) itemView.findViewById(R.id.type_session_voice_id_recorder_time);
            mViewLength = itemView.findViewById(R.id.type_session_voice_id_recorder_length);
            mLogoVoice = (ImageView) itemView.findViewById(R.id.type_session_voice_id_list_icon);
            mCustomVoiceProgressView = (CustomProgressView) itemView.findViewById(R.id.type_session_voice_custom_progress);
            mVoiceAnima = itemView.findViewById(R.id.type_session_voice_id_recorder_anima);
            mImgRecordFlag = (ImageView) itemView.findViewById(R.id.type_session_voice_id_recorder_read_iv);
            //点击文字消息类型
            mClickTextContent = (RelativeLayout) itemView.findViewById(R.id.type_session_click_text_content);
            mClickDescText = (ClickListView) itemView.findViewById(R.id.type_session_click_text_recycle_desc);
        }

    }

    /**
     * 取最后一个"/"之后的部分，并去掉末尾4个字符
     */
    private CharSequence options(String strMsg) {
        // Skips past the last "/" and drops the final four characters; for example "a/b/face.png"
        // gives "face". The input must be at least four characters longer than the part before its
        // last slash, or subSequence throws.
        return strMsg.subSequence(strMsg.lastIndexOf("/") + 1, strMsg.length() - 4);
    }

    /**
     * 将文本中的表情标记替换为对应的资源名
     */
    private String convertNormalStringToSpannableString(String message) {
        // A trailing space is added only to the text being matched, not to the string being
        // rewritten; replacements are applied to message.
        String text = message.startsWith("[") && message.endsWith("]") ? message + " " : message;
        Matcher m = EMOTION_URL.matcher(text);
        while (m.find()) {
            String strc = m.group(0);
            // The whole bracketed token, brackets included, is used as the map key, and every
            // occurrence of it is replaced at once.
            if (InitEmojiUtils.mFaceMap.containsKey(strc))
                message = message.replace(strc, options(mContext.getResources().getString(InitEmojiUtils.mFaceMap.get(strc))));
        }
        return message;
    }

    /**
     * Updates only the in-memory bean; the database write happens in the voice click handler
     * before this call. The rebind then hides the unread marker.
     */
    public void setRecordFlag(int position) {
        if (mData != null) {
            MessBean mMessBean = mData.get(position);
            mMessBean.getImcc().getRequest().setvoiceReadFlag("1");
            notifyItemChanged(position);
        }
    }

    /**
     * Animated removal that shifts later rows; callers pass a position that is valid in mData.
     */
    public void removePositionView(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Same removal as removePositionView, but it rebinds the whole list instead of animating.
     */
    public void removePositionItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    public void setScollStatus(int status) {
        this.scrollStatus = status;
        if (scrollStatus == RecyclerView.SCROLL_STATE_IDLE) {
        }

    }

    /**
     * 记录时间差 3分钟为删选条件
     */
    public long recordTime(MessBean.ImccBean.RequestBean.MessageBean one, MessBean.ImccBean.RequestBean.MessageBean two) {
        long temp = 0;
        if (one != null && two != null) {
            String dateTime1 = one.getDatetime();
            String dateTime2 = two.getDatetime();
            if (dateTime1 != null && !TextUtils.isEmpty(dateTime1) && dateTime2 != null && !TextUtils.isEmpty(dateTime2)) {
                temp = Long.valueOf(dateTime1) - Long.valueOf(dateTime2) - 180000L;
            }

        }

        return temp;
    }

    public void setOnFailSendMessageListener(FailSendMessageListener listener) {
        mFailSendMessageListener = listener;
    }

    public void setOnDelaySendMessageListenerr(DelaySendMessageListener listener) {
        mDelaySendMessageListener = listener;
    }

    /**
     * The bean is captured instead of the position, so the dialog can find the row's current index
     * even if rows above it were removed after binding.
     */
    private void initFailEvent(CustomProgressView customProgressView, final int position) {
        final MessBean boundBean = mData.get(position);
        customProgressView.setFailViewListener(new CustomProgressView.FailViewListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                DialogManager.TwoDialog(mContext, "重新发送此条消息", new DialogEventCallBack() {
                    @Override
                    public void eventOk(Dialog mDialog, String date) {
                        // The row's current position is looked up from the bean bound to this row.
                        // mFailSendMessageListener must be set before the OK button is used.
                        MessBean bean = boundBean;
                        int currentPosition = mData.indexOf(bean);
                        // A row that has already been removed only closes the dialog, leaving the
                        // list and the database untouched.
                        if (currentPosition < 0) {
                            mDialog.dismiss();
                            return;
                        }
                        MessBean.ImccBean.RequestBean requestBean = bean.getImcc().getRequest();
                        String response = requestBean.getMessage().getContent();
                        String imgPath = requestBean.getimgPath();
                        // Images and voice are resent from the local path, and text from the
                        // original content; file messages match no branch and are not resent, yet
                        // they are still removed below.
                        if (response.contains("<weixin><img>")) {//重新发送图片
                            mFailSendMessageListener.sendMessage(2, imgPath, mDialog, 0);
                        } else if (response.contains("<weixin><voice>")) {//重新发送语音
                            mFailSendMessageListener.sendMessage(1, imgPath, mDialog, 0);
                        } else if (!response.contains("<weixin><file>")) {//重新发送文字消息
                            mFailSendMessageListener.sendMessage(0, response, mDialog, 0);
                        }
                        notifyDataSetChanged();
                        // The old row is dropped both on screen and, by message id, in the
                        // database; the resent message is expected to come back through the
                        // listener.
                        removePositionItem(currentPosition);
                        DbMessTransUtils.RemovePositionMessage(requestBean.getmsgID());
                    }

                    @Override
                    public void eventCancel(Dialog mDialog) {
                        mDialog.dismiss();
                    }
                });
            }
        });

    }

}
