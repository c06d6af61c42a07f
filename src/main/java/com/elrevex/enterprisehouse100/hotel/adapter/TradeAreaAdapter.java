/*
 * Shows item names in a grid that, once there are more than nine items, collapses to eight names
 * plus an arrow cell and expands to all names plus the arrow. getCount works out the number of
 * cells from the list size and the expanded flag. getView then treats the last cell as the toggle,
 * and tapping it flips the flag and redraws the grid. Tapping a name passes it to the hosting
 * HotelSearchActivity for a hotel search.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPoisBean;

import java.util.ArrayList;
import java.util.List;

public class TradeAreaAdapter extends BaseAdapter {
	private Context context;
	private List<HotelPoisBean.DataBean.PoisBean> pois;
	/**
	 * Whether the full list is shown; it only matters when there are more than nine items.
	 */
	private boolean expanded=false;// 展开收起
	private int count;
	
	public TradeAreaAdapter(Context context, List<HotelPoisBean.DataBean.PoisBean> poiBeans){
		this.context = context;
		this.pois = poiBeans;
	}

	@Override
	public int getCount() {
		// A null list becomes an empty one here, so later getView calls can read pois without a
		// null check.
		if(pois==null){
			pois=new ArrayList<HotelPoisBean.DataBean.PoisBean>();
		}
		// Example: 12 items collapsed give 9 cells (names at 0–7, arrow at 8); expanded they give
		// 13 cells (names at 0–11, arrow at 12). With 9 or fewer items every cell is a name and
		// there is no arrow.
		if(pois.size()>9){
			if(expanded){
				count=pois.size()+1;
			}else{
				count=9;
			}
		}else{
			count=pois.size();
		}
		return count;
	}// 如果大于9个的话，可以展开，个数加1

	@Override
	public Object getItem(int position) {
		return pois==null?null:pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(R.layout.item_hotel_search_grid, null);
	        holder = new ViewHolder(convertView);
	        convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(pois.size()>9){
			// The toggle is always the last cell. It is disabled as a grid item, so only the
			// arrow's own listener reacts.
			if(position==(getCount()-1)){
				holder.nameText.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setEnabled(false);
				if(expanded){
					holder.arrow.setImageResource(R.mipmap.hotel_search_up);
				}else{
					holder.arrow.setImageResource(R.mipmap.hotel_search_down);
				}
				holder.arrow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onToggleClick(v);
					}
				});
			}else{
				holder.nameText.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
				convertView.setEnabled(true);
				if(position!=getCount()&&pois.get(position)!=null)
					holder.nameText.setText(pois.get(position).getName());
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onPoiSelected(position,v);
					}
				});
			}
		}else{//不超过9个时无需展开，直接显示全部
			holder.nameText.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			convertView.setEnabled(true);
			if(pois.get(position)!=null)
				holder.nameText.setText(pois.get(position).getName());
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onPoiClick(position, v);
				}
			});
		}
		
		return convertView;
	}
	
	 final void onToggleClick(View v) {
	        // Flipping the flag changes getCount, and notifyDataSetChanged rebuilds the grid with
	        // the new cell count and arrow image.
	        expanded = !expanded;
	        notifyDataSetChanged();
	    }
	 
	 /**
	  * The context must be a HotelSearchActivity, because it is cast to one to search with the
	  * tapped name.
	  */
	 final void onPoiSelected(int position,View v) {
		((HotelSearchActivity) context).searchHotelByName(pois.get(position).getName());
	    }
	 
	 final void onPoiClick(int position, View view) {
	        ((HotelSearchActivity) context).searchHotelByName(pois.get(position).getName());
	    }

	class ViewHolder {
		private TextView nameText;
		private ImageView arrow;

		public ViewHolder(View view) {
			nameText = (TextView) view.findViewById(R.id.tv_hotel_search_grid_text);
			arrow=(ImageView) view.findViewById(R.id.arrow);
		}
	}
}
