/*
 * Binds each charging order in the shared list to a row that shows station, pile number, amounts,
 * status and a progress text whose value is drawn in orange. Row views are reused through a
 * StatusView holder kept in the view's tag. Taps and long presses on the row's longView are
 * passed, with the row position, to the listener given to setItemClickEvent, which the activity
 * uses to open or delete orders.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChargeStatusAdapter extends BaseAdapter {

	// ----------------成员变量-----------------
	ArrayList<ChargeStatusInfo> mdata;

	Context context;

	public ChargeStatusAdapter(Context c, ArrayList<ChargeStatusInfo> data) {
		context = c;
		mdata = data;
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when a row is removed.
		return position;
	}

	/**
	 * Must be set before rows are touched, since the row handlers call it with no null check.
	 */
	ChargeRecordAdapter.ItemClickListener listener;

	public void setItemClickEvent(ChargeRecordAdapter.ItemClickListener l) {
		this.listener = l;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		StatusView holder;
		// A recycled view without a holder tag is inflated afresh, so each row view gets its
		// holder once and keeps it.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_charge_status_list, null);
			holder = new StatusView();
			holder.staNameTv = (TextView) convertView
					.findViewById(R.id.tv_item_sta_name);
			holder.staNoTv = (TextView) convertView
					.findViewById(R.id.tv_item_sta_no);
			holder.staChgPowerTv = (TextView) convertView
					.findViewById(R.id.tv_item_charged);
			holder.staChgTv = (TextView) convertView
					.findViewById(R.id.tv_item_chag_amount);
			holder.staOrdTv = (TextView) convertView
					.findViewById(R.id.tv_item_ord_amount);
			holder.statusDescTv = (TextView) convertView
					.findViewById(R.id.tv_item_chg_status);
			holder.statusTv = (TextView) convertView
					.findViewById(R.id.tv_item_change);
			convertView.setTag(holder);
		} else {
			holder = (StatusView) convertView.getTag();
		}
		ChargeStatusInfo info = mdata.get(position);
		if (info != null) {

			holder.staNameTv.setText("站名：" + info.fsta_name);
			holder.staNoTv.setText("桩号：" + info.fsta_no);
			holder.staOrdTv.setText("预扣金额：" + info.ford_amount + "元");
			holder.staChgPowerTv.setText("已充电量：" + info.fchg_kw + "度");
			holder.staChgTv.setText("已充金额：" + info.fchg_amount + "元");
			holder.statusDescTv.setText("状态：" + info.fstatus_desc);

			DecimalFormat df = new DecimalFormat("##.##");
			double d = (info.fchg_amount / info.ford_amount) * 100;
			// Only fpro is shown as progress; the span runs from just after the label to the end,
			// so for an fpro of 45 only the 45 turns orange.
			String chargeStr = "进度：" + info.fpro;
			SpannableString sb = new SpannableString(chargeStr);
			sb.setSpan(
					new ForegroundColorSpan(context.getResources().getColor(
							R.color.color_orange)), "进度：".length(),
					chargeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.statusTv.setText(sb);
			// Handlers are set again on each bind because a reused view would otherwise report the
			// position it was first bound to.
			convertView.findViewById(R.id.longView).setOnLongClickListener(

					new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							listener.onLongClick(v, position);
							// The row is a LongPressLayout: on release it runs either this long
							// click or the click below, never both, whatever this returns.
							return false;
						}
					});

			convertView.findViewById(R.id.longView).setOnClickListener(

					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.onClick(v, position);

						}
					});
		}

		return convertView;
	}

	/**
	 * Holds one row's text views; it is kept in the row view's tag so getView skips findViewById
	 * on reuse.
	 */
	public class StatusView {
		public TextView staNameTv;// 站名
		public TextView staNoTv;// 桩号
		public TextView staChgPowerTv;// 充电量
		public TextView staOrdTv;// 预扣
		public TextView staChgTv;// 已充金额
		public TextView statusDescTv;// 状态
		public TextView statusTv;// 进度
	}

}
