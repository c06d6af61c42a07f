/*
 * Shows the pictures in DataTemp.mImageList as swipeable pages, each decoded from its local file
 * path when its page is built; a tap on any page closes the screen.
 */
package chat.icloudsoft.userwebchatlib.ui.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.data.bean.ImageBean;
import chat.icloudsoft.userwebchatlib.ui.base.BaseActivity;
import chat.icloudsoft.userwebchatlib.utils.DataTemp;

import java.util.List;

/**
 * 图片预览：显示 DataTemp.mImageList 中的图片，左右滑动切换，点击关闭
 */
public class PreViewActivitiy extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_view);
        // The caller must fill DataTemp.mImageList before starting this screen; an empty list
        // shows no pages.
        final List<ImageBean> images = DataTemp.mImageList;
        ViewPager pager = findViewById(R.id.pre_view_vp);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's ImageView is also its key object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(PreViewActivitiy.this);
                // decodeFile returns null for a missing or unreadable file, which leaves that page
                // blank.
                image.setImageBitmap(BitmapFactory.decodeFile(images.get(position).path));
                image.setOnClickListener(v -> finish());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed, and instantiateItem rebuilds them when they
                // are swiped back.
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected Integer getThemeColor() {
        return R.color.text_main_black;
    }
}
