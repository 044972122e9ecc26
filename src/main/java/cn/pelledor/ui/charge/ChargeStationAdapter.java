/*
 * Binds a list of StationInfo entries to reusable list rows for a charging-station list. Each
 * row's child views are cached in a Temp holder stored as the row's tag. The station type sets the
 * phone icon's visibility and the fallback picture. Price, pile counts and distance are formatted
 * into text. Clicks and long clicks on the row are passed to an optional listener, together with
 * the row position.
 */
package cn.pelledor.ui.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.entry.StationInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChargeStationAdapter extends BaseAdapter {
	Context context;
	ArrayList<StationInfo> mlist;
	/**
	 * Stays null until setItemClickEvent is called; while it is null, row clicks and long clicks
	 * do nothing.
	 */
	ChargeRecordAdapter.ItemClickListener listener;

	public ChargeStationAdapter(Context context, ArrayList<StationInfo> mlist) {
		this.context = context;
		this.mlist = mlist;
	}
	
	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setItemClickEvent(ChargeRecordAdapter.ItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Temp temp;
		// A recycled row is reused only if it carries a Temp tag; otherwise a new row is inflated
		// and its child views are looked up once and cached.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_charge_station_list, null);
			temp = new Temp();
			temp.phoneIv = (ImageView) convertView.findViewById(R.id.item_charge_list_phone);
			temp.staPicIv = (ImageView) convertView.findViewById(R.id.item_charge_list_icon);
			temp.staNameTv = (TextView) convertView.findViewById(R.id.item_charge_list_name);
			temp.staDescTv = (TextView) convertView.findViewById(R.id.item_charge_list_desc);
			temp.staDistanceTv = (TextView) convertView.findViewById(R.id.item_charge_list_location);
			temp.staCostTv = (TextView) convertView.findViewById(R.id.item_charge_list_cast);
			
			convertView.setTag(temp);
		} else {
			temp = (Temp) convertView.getTag();
		}
		int default_pic = R.drawable.icon_has_map_mark;
		// Type 1 shows the phone icon. Type 2 and any unrecognised type use the "none" map mark as
		// the fallback picture.
		switch (mlist.get(position).ftype) {
		case 1:
			temp.phoneIv.setVisibility(View.VISIBLE);
			break;
		case 2:
			temp.phoneIv.setVisibility(View.INVISIBLE);
			default_pic = R.drawable.icon_none_map_mark;
			break;
		case 3:
			temp.phoneIv.setVisibility(View.INVISIBLE);
			break;

		default:
			temp.phoneIv.setVisibility(View.INVISIBLE);
			default_pic = R.drawable.icon_none_map_mark;
			break;
		}
		String imageurl = mlist.get(position).fpile_logo;
		// The image load starts before the empty check, so for a null or empty URL the fallback
		// resource set just below replaces the loader's default image.
		ImageLoader.getInstance().displayImage(imageurl, temp.staPicIv, GApp.instance().getDefaultDisplayImageOptions());
		// no logo: fall back to the station type's default picture
		if (imageurl == null || "".equals(imageurl)) {
			temp.staPicIv.setImageResource(default_pic);
		}
		
		temp.staNameTv.setText(mlist.get(position).fname);
		// Exact float comparison: a price of 0 shows the free label, -1 shows a dash, and any
		// other value is shown with a yen sign.
		if (Float.valueOf(mlist.get(position).fprice)==0.00f) {
			temp.staCostTv.setText("免费");
		} else if (Float.valueOf(mlist.get(position).fprice)==-1.00f) {
			temp.staCostTv.setText("-");
		} else {
			temp.staCostTv.setText("￥" + mlist.get(position).fprice);
		}
		String desc = "总桩数：" + mlist.get(position).ftotal+" \n空闲数："+mlist.get(position).ffree ;
		String total =  "" + mlist.get(position).ftotal;
		int free = mlist.get(position).ffree;
		
		// The pending logo load is cancelled here so it cannot finish later and replace the pin
		// image.
		if(mlist.get(position).ftype!=1&&mlist.get(position).ftotal == 0){
			total = "-";
			ImageLoader.getInstance().cancelDisplayTask(temp.staPicIv);
			temp.staPicIv.setImageResource(R.drawable.icon_map_pin_non_big);
		}
		if(mlist.get(position).ftype!=1&&free == 0){
			desc = "总桩数：" + total+" \n空闲数："+"-";
		}else {
			desc = "总桩数：" + total+" \n空闲数："+free;
		}
		temp.staDescTv.setText(desc);
		double dist = mlist.get(position).fdist;
		// Converts metres to rounded kilometres, for example 1499 gives 1km and 1500 gives 2km.
		dist = dist/1000;
		 int km = (int) Math.round(dist);
		desc = km+"km";

		temp.staDistanceTv.setText(desc);
		// The listeners are set again on every bind, so a recycled row reports its current
		// position. Returning false leaves the long click unconsumed.
		convertView.findViewById(R.id.longView).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onLongClick(v, position);
				}
				return false;
			}
		});
		convertView.findViewById(R.id.longView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v, position);
				}
			}
		});

		return convertView;
	}
	public class Temp {
		public TextView staNameTv;
		public TextView staDescTv;
		public TextView staDistanceTv;
		public TextView staCostTv;
		public ImageView staPicIv;
		public ImageView phoneIv;
	}
}
