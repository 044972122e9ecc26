/*
 * Reads one order from the response's "order" object into an OrderInfo: status, times, pricing and
 * discount windows, payment and refund details, station and pile, comment state and favorite flag.
 * Most values come through opt getters, which give 0 or "" when a key is missing.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.OrderInfo;

import org.json.JSONObject;

public class OrderParser extends JsonParser{
	
	public OrderInfo order;
	
	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null && json.has("order")){
			// order is assigned before any field is read, so a parse that fails partway still
			// leaves a partly filled order.
			order = new OrderInfo();
			JSONObject obj = json.optJSONObject("order");
			order.Ford_id = obj.optLong("Ford_id");
			order.Fstatus = obj.optString("Fstatus");
			order.Ford_time = obj.optString("Ford_time");
			order.Fchg_status = obj.optInt("Fchg_status");
			order.Fbegin_time = obj.optString("Fbegin_time");
			order.Fend_time = obj.optString("Fend_time");
			order.Fvalue_type = obj.optInt("Fvalue_type");
			order.Fvalue = obj.optString("Fvalue");
			order.Fprice = obj.optString("Fprice");
			order.Fdisc_price = obj.optString("Fdisc_price");
			order.Fdisc_time1 = obj.optString("Fdisc_time1");
			order.Fdisc_time2 = obj.optString("Fdisc_time2");
			// Amounts and energy arrive as strings and go through Float.valueOf only when
			// non-empty, e.g. "12.5" gives 12.5f; an empty or missing value leaves the field as it
			// was, while non-numeric text throws NumberFormatException and stops the parse with
			// later fields unset.
			String ordAmount = obj.optString("Ford_amount");
			if(ordAmount!=null&&!"".equals(ordAmount))
				order.Ford_amount = Float.valueOf(ordAmount);
			String chgAmount = obj.optString("Fchg_amount");
			if(chgAmount!=null&&!"".equals(chgAmount))
				order.Fchg_amount = Float.valueOf(chgAmount);
			String chgKw = obj.optString("Fchg_kw");
			if(chgKw!=null&&!"".equals(chgKw))
				order.Fchg_kw = Float.valueOf(chgKw);
			String ordKw = obj.optString("Ford_kw");
			if(ordKw!=null&&!"".equals(ordKw))
				order.Ford_kw = Float.valueOf(ordKw);
			order.Fpay_remain = obj.optString("Fpay_remain");
			order.Fpay_type = obj.optString("Fpay_type");
			order.Fpay_status = obj.optInt("Fpay_status");
			order.Fpay_amount = obj.optString("Fpay_amount");
			order.Frefund_amount = obj.optString("Frefund_amount");
			order.Frefund_status = obj.optInt("Frefund_status");
			order.Fsta_name = obj.optString("Fsta_name");
			order.Fpile_no = obj.optString("Fpile_no");
			order.Fis_comment = obj.optInt("Fis_comment");
			order.Fcomment = obj.optString("Fcomment");
			order.Flogo_url_app = obj.optString("Flogo_url_app");
			order.Fform = obj.optInt("from");
			order.is_favorites = obj.optInt("is_favorites");
			order.staId = obj.optLong("Fsta_id");
		}
	}

}
