/*
 * Reads station entries from the "favorites" array into StationInfo objects with id, type, name,
 * price, pile counts, distance and logo URL. favorites stays null when the key is missing, not an
 * array, or empty.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.StationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteParser extends JsonParser {
	
	public ArrayList<StationInfo> favorites;
	
	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null && json.has("favorites")){
			JSONArray jarray = json.optJSONArray("favorites");
			if(jarray!=null&&jarray.length()>0){
				favorites = new ArrayList<StationInfo>();
				for(int i=0; i<jarray.length(); i++){
					// A non-object entry throws here, ending the parse with only the stations read
					// so far.
					JSONObject obj = jarray.getJSONObject(i);
					StationInfo info = new StationInfo();
					info.fid = obj.optLong("Fsta_id");
					info.ftype = obj.optInt("Fsta_type");
					info.fname = obj.optString("Fsta_name");
					info.fprice = obj.optString("Fprice");
					info.ffree = obj.optInt("Fpile_count_free");
					info.ftotal = obj.optInt("Fpile_count");
					info.fdist = obj.optDouble("dist");
					info.fpile_logo = obj.optString("Flogo_url_app");
					favorites.add(info);
				}
			}
		}
	}

}
