/*
 * Adapter that builds one list row per CashInfo withdrawal record. Rows are recycled through an
 * OrderItem holder stored in the view tag. In each row the value after every label is coloured
 * with a ForegroundColorSpan. The flag given to the constructor chooses the date: "his" shows
 * hisDate as the transfer time, and any other value shows date as the application time.
 */
package cn.pelledor.ui.my;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.entry.CashInfo;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.TimeUtil;

import java.util.ArrayList;

public class CashAdapter extends BaseAdapter {
	Context context;
	ArrayList<CashInfo> list = null;
	
	public CashAdapter(Context c, ArrayList<CashInfo> mlist,String flag) {
		context = c;
		list = mlist;
		mflag = flag;
	}

	@Override
	public int getCount() {
		// The list must not be null; it is used as given, not copied.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		OrderItem item;
		// A recycled view without a holder tag is treated like a new one and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			item = new OrderItem();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_cash_recorde, null);
			item.cashAmountTv = (TextView) convertView.findViewById(R.id.item_cash_amount);
			item.cashStatusTv = (TextView) convertView.findViewById(R.id.item_cash_status);
			item.cashBankTv = (TextView) convertView.findViewById(R.id.item_cash_bank);
			item.cashAccountTv = (TextView) convertView.findViewById(R.id.item_cash_account);
			item.msgTv = (TextView) convertView.findViewById(R.id.item_cash_msg);
			item.dateTv = (TextView) convertView.findViewById(R.id.item_cash_date);
			convertView.setTag(item);
		} else {
			item = (OrderItem) convertView.getTag();
		}
		
	    String amountLabel = "提现金额:";
	    String amountText = amountLabel+StringUtil.getCast2(list.get(pos).Famount);
	    SpannableString spamount  = new SpannableString(amountText); 
	    // Only the value is coloured: the label is 5 characters, so an amount text of "12.50"
	    // gives a span from index 5 to 10.
	    spamount.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_orange)), amountLabel.length(), amountText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    item.cashAmountTv.setText(spamount);
	    item.cashBankTv.setText("银行:"+list.get(pos).info.bankName);
	    // The bank text is filled in but the view is hidden, so only the card number shows.
	    item.cashBankTv.setVisibility(View.GONE);
	    item.cashAccountTv.setText("卡号:"+list.get(pos).info.account);
	    String msg = list.get(pos).msg;
	    // Resetting to the bare label first stops a recycled row from keeping the previous
	    // record's message when this record has none.
	    item.msgTv.setText("客服留言：");
	    // A message that is empty, null, or the literal text "null" is treated as absent.
	    if(msg != null && !"".equals(msg) && !"null".equals(msg)){
		    String msgLabel = "客服留言：";
		    String msgText = msgLabel+msg;
		    SpannableString sp  = new SpannableString(msgText); 
		    sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_main_tab_text_dreep1)), msgLabel.length(), msgText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    item.msgTv.setText(sp);
	    }
	    if("his".equals(mflag)){
	    	// Every "T" is replaced with a space before the text goes to TimeUtil.
	    	String date = TimeUtil.getFormatDateStr(list.get(pos).hisDate.replace("T", " "));
		    item.dateTv.setText("转账时间："+date);
	    }else{
	    	String date = TimeUtil.getFormatDateStr(list.get(pos).date.replace("T", " "));
		    item.dateTv.setText("申请时间："+date);
	    }
	    
	    String statusLabel = "状态：";
	    // A null status name shows as the text "null".
	    String statusText = statusLabel+String.valueOf(list.get(pos).FstatusName);
	    SpannableString sp = new SpannableString(statusText);
	    sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_main_tab_text_dreep)), statusLabel.length(), statusText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    item.cashStatusTv.setText(sp);
		return convertView;
	}

	public class OrderItem {
		TextView cashAmountTv,cashStatusTv,cashBankTv,cashAccountTv,msgTv,dateTv;
	}

	/**
	 * Field initializers run before the constructor body, so the flag passed to the constructor
	 * replaces this default even though it is declared last.
	 */
	private String mflag = "doing";
	
}
