/*
 * Turns the "data" array into StationItemInfo pile entries with id, number, status, pile number
 * and type.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.StationItemInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeItemParser extends JsonParser{
	
	public ArrayList<StationItemInfo> items;
	
		@Override
		public void parser(JSONObject json) throws Exception {
			if(json!=null&&json.has("data")){
				// Throws JSONException when "data" is not an array, leaving items null.
				JSONArray arr = json.getJSONArray("data");
				// Unlike the other list parsers here, an empty array still yields an empty list
				// rather than null.
				if(arr!=null){
					items = new ArrayList<StationItemInfo>();
					for(int i=0;i<arr.length();i++){
						JSONObject obj = arr.optJSONObject(i);
						StationItemInfo item = new StationItemInfo();
						item.itemId = obj.optLong("Fpile_id");
						item.number = obj.optString("Fpile_number");
						item.status = obj.optInt("Fstatus");
						item.no = obj.optString("Fpile_no");
						item.type = obj.optInt("Fpile_type");
						items.add(item);
					}
				}
			}
			
		}

}
