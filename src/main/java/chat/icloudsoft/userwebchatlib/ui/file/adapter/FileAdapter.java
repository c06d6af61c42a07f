/*
 * Backs a three-tab ViewPager of files found under external storage. The constructor starts a
 * thread that scans the storage root into private lists, then posts to the main thread to copy
 * them into pages, refresh each live FileListFragment and call the load-finished listener. Each
 * FileListFragment finds this adapter through its ViewPager, shows the pages list for its tab and
 * reports taps to the choose-item listener.
 */
package chat.icloudsoft.userwebchatlib.ui.file.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.FileBean;
import chat.icloudsoft.userwebchatlib.utils.FileType;
import chat.icloudsoft.userwebchatlib.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表的页面：文档、图片、其他（与数组 file_title_tab_view 的顺序相同）。
 * 创建时在后台扫描存储中的文件，扫描完成后回调 OnLoadDataFinishListener。
 */
public class FileAdapter extends FragmentPagerAdapter {

    /**
     * Depth 0 is the storage root and folders are entered while depth < 4, so files are found in
     * the root and up to four folder levels below it.
     */
    private static final int MAX_DEPTH = 4;

    /**
     * Three inner lists, one per tab, created once and never replaced: each list fragment keeps a
     * reference to its own list.
     */
    private final List<List<FileBean>> pages = new ArrayList<>();
    /**
     * Fragments whose views exist, so the scan result can refresh them.
     */
    private final List<FileListFragment> fragments = new ArrayList<>();
    private OnLoadDataFinishListener loadDataFinishListener;
    private OnChooseItemListener chooseItemListener;

    public interface OnLoadDataFinishListener {
        void onSuccess();
    }

    public interface OnChooseItemListener {
        void onSuccess(FileBean bean);
    }

    public FileAdapter(FragmentManager fm, Context context) {
        super(fm);
        for (int i = 0; i < 3; i++) {
            pages.add(new ArrayList<>());
        }
        new Thread(() -> {
            // The thread fills its own lists so the UI's lists are only changed on the main
            // thread.
            List<List<FileBean>> found = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                found.add(new ArrayList<>());
            }
            scan(Environment.getExternalStorageDirectory(), 0, found);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int i = 0; i < 3; i++) {
                    pages.get(i).addAll(found.get(i));
                }
                for (FileListFragment fragment : fragments) {
                    fragment.refresh();
                }
                // Read when the post runs, so a listener set on the main thread right after
                // construction is still called.
                if (loadDataFinishListener != null) loadDataFinishListener.onSuccess();
            });
        }).start();
    }

    private static void scan(File dir, int depth, List<List<FileBean>> found) {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable folder, which is then skipped.
        if (files == null) return;
        for (File file : files) {
            // Hidden entries are skipped, folders included, so their contents are never scanned.
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                if (depth < MAX_DEPTH) scan(file, depth + 1, found);
                continue;
            }
            FileBean bean = new FileBean();
            bean.path = file.getAbsolutePath();
            bean.name = file.getName();
            bean.size = file.length();
            // Lower-cased so "IMG.JPG" matches ".jpg"; documents are checked first, then picture
            // extensions, and everything else goes to the third tab.
            String name = bean.name.toLowerCase(Locale.ROOT);
            if (FileType.isDocument(name)) {
                found.get(0).add(bean);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
                found.get(1).add(bean);
            } else {
                found.get(2).add(bean);
            }
        }
    }

    public void setOnLoadDataFinishListener(OnLoadDataFinishListener listener) {
        loadDataFinishListener = listener;
    }

    public void setOnChooseItemListener(OnChooseItemListener listener) {
        chooseItemListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The fragment reads its tab index back from the arguments in onCreateView.
        args.putInt("page", position);
        FileListFragment fragment = new FileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * 一页文件，点击一项即选中该文件
     */
    public static class FileListFragment extends Fragment {
        private FileAdapter owner;
        private BaseAdapter listAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Works only inside a ViewPager whose adapter is this FileAdapter.
            owner = (FileAdapter) ((ViewPager) container).getAdapter();
            owner.fragments.add(this);
            // Holds the shared list itself, so rows added later appear on refresh.
            final List<FileBean> files = owner.pages.get(getArguments().getInt("page"));
            ListView listView = new ListView(getContext());
            listAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return files.size();
                }

                @Override
                public Object getItem(int position) {
                    return files.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView != null ? convertView
                            : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
                    FileBean bean = files.get(position);
                    ((ImageView) view.findViewById(R.id.item_file_list_iv)).setImageResource(FileType.getResuorceIdByPath(bean.path));
                    ((TextView) view.findViewById(R.id.item_file_list_name_tv)).setText(bean.name);
                    ((TextView) view.findViewById(R.id.item_file_list_size_tv)).setText(TextUtil.getSizeSting(bean.size));
                    return view;
                }
            };
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The listener is read at tap time; with none set, a tap does nothing.
                if (owner.chooseItemListener != null) owner.chooseItemListener.onSuccess(files.get(position));
            });
            return listView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Leaving the list stops later refresh calls on this fragment.
            owner.fragments.remove(this);
        }

        void refresh() {
            // refresh runs only from main-thread posts, which cannot fall between the registration
            // and the creation of listAdapter in onCreateView.
            listAdapter.notifyDataSetChanged();
        }
    }
}
