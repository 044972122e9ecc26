/*
 * Payment reply parser that, when a "data" key is present, looks it up as an array with
 * optJSONArray and stores no fields.
 */
package cn.pelledor.network.http.packet;

import org.json.JSONObject;

public class PaymentParser extends JsonParser {

	public PaymentParser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		
		if(json!=null&&json.has("data")){
			json.optJSONArray("data");
			
			
		}

	}

}
