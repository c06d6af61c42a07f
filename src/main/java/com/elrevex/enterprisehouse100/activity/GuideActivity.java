/*
 * Shows a full-screen guide image in a ViewPager and moves to MainActivityKT about ten seconds
 * after the activity object is created, or sooner on back press or a tap on the click area. The
 * delayed path and onBackPressed go through message 80 on the handler, which starts the main
 * activity and finishes this one. skipToMain removes any pending message 80 before starting the
 * main activity directly. onBackPressed swaps the pending message for an immediate one.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;
    private View clickArea;

    /**
     * One entry per page; onSureClicked adds one ImageView to pages per entry, so the pager has as
     * many pages as this array has entries.
     */
    int[] guideImages = new int[]{R.mipmap.icon_guide_bg};

    private ArrayList<View> pages = new ArrayList<>();

    /**
     * The deadline is fixed when the activity object is constructed: ten seconds after that
     * moment.
     */
    private long startTime = System.currentTimeMillis() + 10000;

    /**
     * Milliseconds left until startTime; if onCreate runs 2000 ms after construction this returns
     * about 8000, and a negative result is treated by Handler as no delay.
     */
    private long getRemainingTime() {
        long result = startTime - System.currentTimeMillis();
        return result;
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 80: {
                    startActivity(new Intent(GuideActivity.this, MainActivityKT.class));
                    finish();
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };

    @Override
    public void onBackPressed() {
        // Removing the delayed message before posting an immediate one keeps the main activity
        // from being started twice.
        handler.removeMessages(80);
        handler.sendEmptyMessage(80);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        onSureClicked();
        // Schedules the switch to the main activity for whatever remains of the ten seconds.
        handler.sendEmptyMessageDelayed(80, getRemainingTime());
    }

    private void onSureClicked() {
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        // Creates empty ImageViews only; the bitmaps are decoded when the adapter instantiates
        // each page.
        for (int i = 0; i < guideImages.length; i++) {
            ImageView imageView = new ImageView(this);
            pages.add(imageView);
        }
        ShufflingAdapter adapter = new ShufflingAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        clickArea = findViewById(R.id.guide_v_click_area);
        clickArea.setOnClickListener(new GuideClickListener(this));

    }

    final void skipToMain(View view) {
        handler.removeMessages(80);
        startActivity(new Intent(GuideActivity.this, MainActivityKT.class));
        finish();
    }

    /**
     * Decodes the given raw resource into an RGB_565 bitmap, which uses two bytes per pixel
     * instead of four for ARGB_8888.
     */
    public Bitmap isLightColor(int resourceId) {
        BitmapFactory.Options bitOpt = new BitmapFactory.Options();
        bitOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        bitOpt.inPurgeable = true;
        bitOpt.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeStream(
                getResources().openRawResource(resourceId), null, bitOpt);
        return bitmap;
    }

    /**
     * ViewPager的适配器
     */
    public class ShufflingAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are matched by identity, since instantiateItem returns the view itself as the
            // key object.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the prebuilt view for this position and decodes a fresh bitmap each time the
            // page is instantiated.
            ImageView view = (ImageView) pages.get(position);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageBitmap(isLightColor(guideImages[position]));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

}
