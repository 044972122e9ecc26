/*
 * Builds a BankInfo list of bank name and numeric id from each entry of the response's "bank"
 * array; banks stays null for a missing, non-array or empty value.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.BankInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankParser extends JsonParser{
	
	public ArrayList<BankInfo> banks;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("bank")){
			JSONArray array = json.optJSONArray("bank");
			if(array!=null&&array.length()>0){
				banks = new ArrayList<BankInfo>();
				for(int i=0;i<array.length();i++){
					BankInfo info = new BankInfo();
					JSONObject obj = array.optJSONObject(i);
					info.bankName = obj.optString("Fbnk_name");
					// optInt yields 0 when Fbnk_id is absent.
					info.bankId = obj.optInt("Fbnk_id");
					banks.add(info);
				}
			}
		}
		
	}

}
