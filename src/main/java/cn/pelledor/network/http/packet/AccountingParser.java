/*
 * Turns the "account" array of a response into Accounting records, one per object entry, each with
 * time, begin, amount, end and order type name. The list stays null when the key is missing or the
 * array is empty.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.Accounting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountingParser extends JsonParser{
	
	public ArrayList<Accounting> accountings;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("account")){
			JSONArray objArray = json.getJSONArray("account");
			if(objArray==null||objArray.length()<=0)return;
			accountings = new ArrayList<Accounting>();
			for(int i=0;i<objArray.length();i++){
				JSONObject obj = objArray.optJSONObject(i);
				// Non-object entries are skipped rather than added as blank records.
				if(obj!=null){
					Accounting accounting = new Accounting();
					accounting.time = obj.optString("Ftime");
					accounting.begin = obj.optString("Fbegin");
					// optDouble reads a missing Famount as NaN.
					accounting.amount = obj.optDouble("Famount");
					accounting.end = obj.optString("Fend");
					accounting.ordType = obj.optString("Forder_type_name");
					accountings.add(accounting);
				}
			}
		}
		
	}

}
