/*
 * Reads either a recharge order, taking rech_id and param from the "data" object, or the remaining
 * balance from "remain", and keeps them in public fields.
 */
package cn.pelledor.network.http.packet;

import org.json.JSONObject;

/***
 * 充值下单信息及账户可用余额
 *
 */
public class Payparser extends JsonParser {

	public double remain    = 0.0;   
	public String rechID    = "";   //充值订单ID
	public String param;
	public Payparser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null){
           // A "data" key wins: remain is only read when data is absent, and getJSONObject throws
           // if data is not an object.
           if(json.has("data")){
        	   JSONObject obj= json.getJSONObject("data");
        	   this.rechID = obj.optString("rech_id");
        	   this.param  = obj.optString("param");
           }else if(json.has("remain"))
        	   remain = json.getDouble("remain");
		}

	}

}
