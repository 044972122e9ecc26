/*
 * Reads two account security flags from the "data" object: whether a mobile number is bound and
 * whether a payment password is set.
 */
package cn.pelledor.network.http.packet;

import org.json.JSONObject;

public class SecurityParser extends JsonParser {
	
	public int isSetMobile=0;//是否设置手机
	public int isSetPayPwd=0;//是否设置密码

	public SecurityParser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("data")){
		  JSONObject obj = json.getJSONObject("data");
		  // optInt gives 0 for a missing key, the same as the field default.
		  this.isSetMobile = obj.optInt("mobile_bind");
		  this.isSetPayPwd = obj.optInt("paypassword");
		}
	}
}
