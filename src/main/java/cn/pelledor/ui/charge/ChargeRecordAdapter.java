/*
 * Binds a list of ChargeStatusInfo records to order rows in a list view. Each row's views are
 * looked up once and kept in an OrderItem stored as the row's tag, so recycled rows skip the
 * lookups. Clicks and long clicks on a row's longView are passed to the ItemClickListener set
 * through setItemClickEvent, together with the row's position.
 */
package cn.pelledor.ui.charge;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.entry.ChargeStatusInfo;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.TimeUtil;

import java.util.ArrayList;

public class ChargeRecordAdapter extends BaseAdapter {
	ArrayList<ChargeStatusInfo> list = null;
	Context context;
	ItemClickListener listener;

	public ChargeRecordAdapter(Context ctx, ArrayList<ChargeStatusInfo> mlist) {
		context = ctx;
		// Keeps the caller's list itself, so later changes to it appear after the caller notifies
		// the adapter.
		list = mlist;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it has no stable link to a record.
		return position;
	}
	
	public void setItemClickEvent(ItemClickListener itemListener) {
		listener = itemListener;
	}
	
	public interface ItemClickListener{
		public void onClick(View v, int position);
		public void onLongClick(View v, int position);
	}
	
	public class OrderItem {
		TextView staNameTv,staTimeTv,stakouTv,staStatusTv,staChargedMoneyTv,staPriceTv,staChargeNumTv;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		OrderItem item;
		// A recycled view is reused only when it carries the holder; otherwise a new row is
		// inflated.
		if (convertView != null && convertView.getTag() != null) {
			item = (OrderItem) convertView.getTag();
		}else {
			item = new OrderItem();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_orders, null);
			item.staNameTv = (TextView) convertView.findViewById(R.id.item_order_sta_name);
			item.staTimeTv = (TextView) convertView.findViewById(R.id.item_order_sta_no);
			item.stakouTv = (TextView) convertView.findViewById(R.id.item_order_cast_money);
			item.staStatusTv = (TextView) convertView.findViewById(R.id.item_order_status);
			item.staChargedMoneyTv = (TextView) convertView.findViewById(R.id.item_order_charge_money);
			item.staPriceTv = (TextView) convertView.findViewById(R.id.item_order_price);
			item.staChargeNumTv = (TextView) convertView.findViewById(R.id.item_order_charge_power);
			convertView.setTag(item);
		}
		item.staNameTv.setText("站名：" + list.get(pos).fsta_name);
		//下单时间
		item.staTimeTv.setText(TimeUtil.getFormatDateStr(list.get(pos).sta_order_date));
		item.stakouTv.setText("预扣金额：" + StringUtil.getCast2(list.get(pos).ford_amount) + "元");
		item.staStatusTv.setText("状态：" + list.get(pos).fstatus_desc);
		item.staChargedMoneyTv.setText("已充金额：" + StringUtil.getCast2(list.get(pos).fchg_amount) + "元");
		String price = "单价：";
		String mprice = price + StringUtil.getCast2(list.get(pos).fprice);
		SpannableString sp = new SpannableString(mprice);
		// Colors only the price value, from the end of the label to the end of the string.
		sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_orange)), price.length(), mprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		item.staPriceTv.setText(sp);
		item.staChargeNumTv.setText("已充电量：" + list.get(pos).fchg_kw +"度");

		// Both listeners are set again on every bind, so a recycled row reports its current
		// position. They call listener directly, which means setItemClickEvent must be called
		// before rows are tapped.
		convertView.findViewById(R.id.longView).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onLongClick(v, pos);
				// The row is a LongPressLayout: on release it runs either this long click or the
				// click, never both, whatever this returns.
				return false;
			}
		});
		convertView.findViewById(R.id.longView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v, pos);
			}
		});
		return convertView;
	}
}
