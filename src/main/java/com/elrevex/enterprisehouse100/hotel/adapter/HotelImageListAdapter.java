/*
 * Binds a list of image URLs to rows built from the hotel detail image layout, one row per URL.
 * getView reuses a recycled row through the holder kept in its tag. It then loads the URL into the
 * image view, or shows the bed drawable when the URL is empty, and blanks the caption.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 酒店详情图片
 */
public class HotelImageListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Must be non-null, because getCount and getItem read it without a check.
     */
    private List<String> imageUrls;

    public HotelImageListAdapter(Activity activity, List<String> imageUrls) {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int i) {
        return imageUrls.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageItemViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its holder is stored in the tag
        // so later binds skip the findViewById lookups.
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.hotel_detail_image_item, null);
            holder = new ImageItemViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ImageItemViewHolder) view.getTag();

        // Empty URLs get the bed drawable directly. Otherwise the loader receives the URL together
        // with the same bed drawable.
        if (StringUtils.isNotEmpty(imageUrls.get(position)))
            ImageLoader.loadImage(holder.imageView, imageUrls.get(position), R.mipmap.bed);
        else
            holder.imageView.setImageResource(R.mipmap.bed);

        // The caption is reset on every bind, so a recycled row never keeps text from an earlier
        // position.
        holder.textView.setText("");

        return view;
    }

    /**
     * Only holds the two child views. The adapter reads its fields and uses nothing else from
     * RecyclerView.ViewHolder.
     */
    class ImageItemViewHolder extends RecyclerView.ViewHolder{

        public TextView textView;
        public ImageView imageView;

        public ImageItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.hotel_detail_image_item_txt);
            imageView = (ImageView) view.findViewById(R.id.hotel_detail_image_item_img);
        }
    }
}
