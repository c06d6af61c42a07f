/*
 * Offers three attachment actions for starting a chat: picking an image from the gallery, taking a
 * photo with the camera, and opening FileActivity for files. Each image action first calls init()
 * to create a fresh, uniquely named .jpg. It then launches an external activity for a result, and
 * onActivityResult fills that same file with a downscaled image and hands it to the matching
 * listener. The fields file and imgUri carry state from the click to the result, and a result is
 * processed only while that file still exists. The listeners must be set through
 * setOnTakePictureListener and setOnChoosePictureListener before a result arrives.
 */
package chat.icloudsoft.userwebchatlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.ui.file.activity.FileActivity;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.PhotoUtils;
import chat.icloudsoft.userwebchatlib.utils.ScaleBitmapUtil;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 发起聊天时候添加的附件
 */
@Instrumented
public class AttachmentOneFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "AttachmentOneFragment";
    View rootView;
    TextView mTvGrllery;
    TextView mTvPic;
    private TextView mTvFile;
    /**
     * Last decoded bitmap; both result branches overwrite it.
     */
    private Bitmap photo;
    /**
     * Directory chosen by init() for the image files.
     */
    private String savePath;
    /**
     * Uri of the camera target file, passed as EXTRA_OUTPUT and read back in the TAKE_PHOTO
     * branch.
     */
    Uri imgUri = null;
    /**
     * Target file created by init(); each gallery or camera click replaces it with a new one.
     */
    File file;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
     * the camera or gallery branch.
     */
    protected static final int TAKE_PHOTO = 111110;
    protected static final int CHOOSE_PHOTO = 111111;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.attachment_one_view_pager_layout, null);
        //初始化布局
        mTvGrllery = (TextView) rootView.findViewById(R.id.session_detail_attache_gallery_tv);
        mTvPic = (TextView) rootView.findViewById(R.id.session_detail_attache_pic_tv);
        mTvFile = (TextView) rootView.findViewById(R.id.session_detail_attache_file_tv);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Click listeners are attached here, after onCreateView has assigned the three TextViews.
        initEvent();
    }

    private void init() {

        // Emulated external storage uses the external storage directory; otherwise the app's
        // private files directory is used. Constant.SaveImgPath is appended to either one.
        if (Environment.isExternalStorageEmulated()) {
            savePath = Environment.getExternalStorageDirectory() + Constant.SaveImgPath;
        } else {
            savePath = getActivity().getFilesDir() + Constant.SaveImgPath;
        }
        //新建目录
        File dir = new File(savePath);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        // A random UUID name gives every click its own file, so earlier images are not
        // overwritten.
        file = new File(savePath, UUID.randomUUID().toString() + ".jpg");
        if (!file.exists()) {
            try {
                // Creating the empty file up front makes file.exists() true, so the guard in
                // onActivityResult passes even though the camera writes the content later. On
                // IOException only the stack trace is printed.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initEvent() {
        mTvGrllery.setOnClickListener(this);
        mTvPic.setOnClickListener(this);
        mTvFile.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            if (file != null && file.exists()) {
                switch (requestCode) {
                    case TAKE_PHOTO:   // 拍照获取
                        try {
                            photo = null;
                            // The full-size camera image is read back through imgUri, the Uri the
                            // camera wrote to.
                            InputStream in = ContextHelper.getContext().getContentResolver()
                                    .openInputStream(imgUri);
                            try {
                                photo = BitmapFactory.decodeStream(in);
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                            String fileName = file.getName();    // 获取文件名
                            // 获取文件路径目录
                            String fileDir = file.getAbsolutePath().substring(0, file.getAbsolutePath().toCharArray().length
                                    - fileName.toCharArray().length);
                            // 对获取的照片进行压缩
                            file.delete();
                            // Two passes: the full bitmap is written to the file, getSmallBitmap
                            // reads it back downscaled, and the file is deleted again. The small
                            // bitmap is then saved under the same name.
                            ScaleBitmapUtil.saveFile(photo, fileName, fileDir);
                            Bitmap bitmap = ScaleBitmapUtil.getSmallBitmap(file.getAbsolutePath());
                            file.delete();
                            ScaleBitmapUtil.saveFile(bitmap, fileName, fileDir);
                            // The listener receives the same File object, whose path now holds the
                            // downscaled image.
                            mTakePicListener.PicSuccess(file);
                        } catch (Exception e) {
                            // Any exception from decoding, saving or the listener call is only
                            // logged, and the listener is not told.
                            e.printStackTrace();
                        }
                        break;
                    case CHOOSE_PHOTO: //相册选择
                        try {
                            //判断系统是否>=4.4
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                photo = ScaleBitmapUtil.getSmallBitmap(PhotoUtils.handleImageOnKitKat(data).getAbsolutePath());
                                ScaleBitmapUtil.saveFile(photo, file);
                                mChoosePicListener.PicSuccess(file);
                            } else {
                                photo = ScaleBitmapUtil.getSmallBitmap(PhotoUtils.handleImageBeforeKitKat(data).getAbsolutePath());
                                ScaleBitmapUtil.saveFile(photo, file);
                                mChoosePicListener.PicSuccess(file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent before handling it.
        VdsAgent.onClick(this, v);
        // Each id is tested in its own if; a view matches at most one of them.
        if (v.getId() == R.id.session_detail_attache_gallery_tv) {
            init();
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, CHOOSE_PHOTO);
        }
        if (v.getId() == R.id.session_detail_attache_pic_tv) {   // 拍照
            // If init() or starting the camera throws, a toast asks the user to check the camera
            // permission.
            try {
                init();
                // 获取拍照后图片的uri
                imgUri = Uri.fromFile(file);
                // 启动android系统的相机，并把返回结果传给onActivityResult
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                startActivityForResult(getImageByCamera, TAKE_PHOTO);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getActivity(), "请检查是否开了拍照权限", Toast.LENGTH_LONG);
                toast.show();
                // The toast is also passed to VdsAgent when its class check matches.
                if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast(toast);
                }
                e.printStackTrace();
            }
        }
        if (v.getId() == R.id.session_detail_attache_file_tv) {
            // File attachments are handled entirely by FileActivity; no result comes back here.
            startActivity(new Intent(getActivity(), FileActivity.class));
        }
    }

    /**
     * Called after a gallery image has been downscaled into the target file.
     */
    private ChoosePictureListener mChoosePicListener;
    public interface ChoosePictureListener {
        public void PicSuccess(File file);
    }

    /**
     * Called after a camera photo has been downscaled into the target file.
     */
    private TakePictureListener mTakePicListener;

    public void setOnTakePictureListener(TakePictureListener picSuccessListener) {
        this.mTakePicListener = picSuccessListener;
    }

    public interface TakePictureListener {
        public void PicSuccess(File file);
    }

    public void setOnChoosePictureListener(ChoosePictureListener picSuccessListener) {
        this.mChoosePicListener = picSuccessListener;
    }

    /**
     * These lifecycle overrides call the superclass and then report hidden, pause, resume and
     * visibility changes to VdsAgent.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
