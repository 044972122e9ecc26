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
				// A "data" value that is not an array throws.
				JSONArray arr = json.getJSONArray("data");
				// items is created even for an empty array, so it is empty rather than null.
				if(arr!=null){
					items = new ArrayList<StationItemInfo>();
					for(int i=0;i<arr.length();i++){
						JSONObject obj = arr.optJSONObject(i);
						StationItemInfo in = new StationItemInfo();
						in.itemId = obj.optLong("Fpile_id");
						in.number = obj.optString("Fpile_number");
						in.status = obj.optInt("Fstatus");
						in.no = obj.optString("Fpile_no");
						in.type = obj.optInt("Fpile_type");
						items.add(in);
					}
				}
			}
			
		}

}
