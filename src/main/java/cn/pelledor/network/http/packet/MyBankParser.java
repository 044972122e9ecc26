/*
 * Fills one BankInfo from the response's "bank" object with record id, bank name and id, account,
 * mobile, ID card, name and vip id; bank stays null when "bank" is absent or not an object.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.BankInfo;

import org.json.JSONObject;

public class MyBankParser extends JsonParser {
	
	public BankInfo bank;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("bank")){
			JSONObject obj = json.optJSONObject("bank");
			if(obj!=null){
				bank = new BankInfo();
				bank.fid = obj.optLong("Fid");
				bank.bankName = obj.optString("Fbnk_name");
				bank.bankId = obj.optInt("Fbnk_id");
				bank.account = obj.optString("Faccount");
				bank.bankId = obj.optInt("Fbnk_id");
				bank.mobile = obj.optString("Fmobile");
				bank.idCard = obj.optString("Fidcard");
				bank.uname = obj.optString("Fname");
				bank.vip = obj.optInt("Fvip_id");
			}
		}
		
	}

}
