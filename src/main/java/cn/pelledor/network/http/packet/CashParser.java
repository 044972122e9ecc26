/*
 * Maps each entry of the "withdraw" array to a CashInfo with id, status text and status code,
 * amount, remark, and request and work times. Bank name and account sit in the same flat entry but
 * are packed into a nested BankInfo. cashInfos stays null when the array is missing, not an array
 * or empty.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.BankInfo;
import cn.pelledor.entry.CashInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashParser extends JsonParser{
	
	public ArrayList<CashInfo> cashInfos;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("withdraw")){
			JSONArray array = json.optJSONArray("withdraw");
			if(array!=null&&array.length()>0){
				cashInfos = new ArrayList<CashInfo>();
				for(int i=0;i<array.length();i++){
					CashInfo info = new CashInfo();
					JSONObject obj = array.optJSONObject(i);
					info.Fwd_id = obj.optString("Fwd_id");
					info.FstatusName = obj.optString("Fstatus_name");
					info.Fstatus = obj.optInt("Fstatus");
					info.Famount = obj.optDouble("Famount");
					BankInfo bank = new BankInfo();
					bank.bankName = obj.optString("Fbnk_name");
					bank.account = obj.optString("Faccount");
					info.info = bank;
					info.msg = obj.optString("Fremark_svr");
					info.date = obj.optString("Frequest_time");
					info.hisDate = obj.optString("Fwork_time");
					cashInfos.add(info);
				}
			}
		}
		
	}

}
