/*
 * Builds one StationInfo from the "station" object, with its id, name, description, phone, pile
 * type and count, price and map coordinates. info stays null if the key is absent or not an
 * object.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.StationInfo;

import org.json.JSONObject;

public class SigleMark extends JsonParser {

	public StationInfo info;
	
	public SigleMark() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("station")){
			
			JSONObject obj = json.optJSONObject("station");
			
			if(obj!=null){
				info = new StationInfo();
				info.fid         = obj.optLong("Fsta_id");
				info.fname       = obj.optString("Fsta_name");
				info.about       = obj.optString("Fabout");
				info.fphone      = obj.optString("Ftel");
				info.ftype       = obj.optInt("Fpile_type");
				info.ftotal      =  obj.optInt("Fpile_count");
				info.fprice      = obj.optString("Fprice");
				// optDouble gives NaN for a missing coordinate.
				info.fmap_lng    = obj.optDouble("Fmap_lng");
				info.fmap_lat    = obj.optDouble("Fmap_lat");
			}
		   
		}
	}

}
