/*
 * Turns a recharge-history reply into PayRecordInfo entries, one for each object in the "recharge"
 * array. Each entry copies the date, type name, amount, status, pay number and recharge id, and
 * the entries land in the public recordInfos list for the caller to read after parser returns.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.PayRecordInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRecordParser extends JsonParser{
	/**
	 * Stays null when the key is missing or the array is empty, so callers must tell null apart
	 * from a filled list.
	 */
	public ArrayList<PayRecordInfo> recordInfos = null;
	
	public PayRecordParser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("recharge")){
			  JSONArray objArray = json.getJSONArray("recharge");
			  
			  if(objArray!=null&&objArray.length()>0){
				  recordInfos = new ArrayList<PayRecordInfo>();
				  
				  for (int i = 0; i < objArray.length(); i++) {
					// Elements that are not JSON objects come back null from optJSONObject and are
					// skipped, so the list can be shorter than the array.
					JSONObject obj = objArray.optJSONObject(i);
					
					if(obj!=null){
						PayRecordInfo record = new PayRecordInfo();
						record.date   = obj.optString("Fcreate_time");
						record.type   = obj.optString("Ftype_name");
						// optDouble yields NaN when Famount is missing or not numeric.
						record.amount = obj.optDouble("Famount");
						record.status = obj.optString("Fstatus_name");
						record.pay_no = obj.optLong("Fpay_no");
						record.fid    = obj.optInt("Frech_id");
						
						recordInfos.add(record);
					}
				  }
			  }
		}
	}
}
