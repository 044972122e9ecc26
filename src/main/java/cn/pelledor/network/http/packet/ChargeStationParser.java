/*
 * Reads the "station" array nested in the "data" object into StationInfo entries with id, type,
 * name, price, free and total pile counts, distance, map coordinates and favorite flag.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.StationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeStationParser extends JsonParser{
	
	public ArrayList<StationInfo> stations;
	
	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("data")){
			JSONObject dataObj = json.getJSONObject("data");
			if(dataObj==null)return;
			// getJSONArray throws when "station" is missing or not an array, so stations stays
			// null.
			JSONArray jarray = dataObj.getJSONArray("station");
			if(jarray!=null&&jarray.length()>0){
				stations = new ArrayList<StationInfo>();
				for(int i=0; i<jarray.length(); i++){
					// A non-object entry throws here, leaving stations with only the entries read
					// before it.
					JSONObject obj = jarray.getJSONObject(i);
					StationInfo info = new StationInfo();
					info.fid = obj.optLong("Fsta_id");
					info.ftype = obj.optInt("Fsta_type");
					info.fname = obj.optString("Fsta_name");
					info.fprice = obj.optString("Fprice");
					info.ffree = obj.optInt("Fpile_count_free");
					info.ftotal = obj.optInt("Fpile_count");
					info.fdist = obj.optDouble("dist");
					info.fmap_lng = obj.optDouble("Fmap_lng");
					info.Ffavorites = obj.optInt("Ffavorites");
					info.fmap_lat = obj.optDouble("Fmap_lat");
					stations.add(info);
				}
			}
		}
	}

}
