/*
 * Copies the mobile, new_mobile and enabled_time strings of the response's "data" object into
 * public fields, which keep their previous values when "data" is absent.
 */
package cn.pelledor.network.http.packet;

import org.json.JSONObject;

public class AccountParser extends JsonParser{
	
	public String bindPhone = "";
	public String newPhone = "";
	public String time = "";

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("data")){
			JSONObject obj = json.getJSONObject("data");
			bindPhone = obj.optString("mobile");
			newPhone = obj.optString("new_mobile");
			time = obj.optString("enabled_time");
		}
		
	}

}
