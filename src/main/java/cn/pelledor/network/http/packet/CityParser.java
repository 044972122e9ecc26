package cn.pelledor.network.http.packet;

import cn.pelledor.entry.SortCityInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityParser extends JsonParser{

	public ArrayList<SortCityInfo> cities = null;

	@Override
	public void parser(JSONObject json) throws Exception {
		// cities stays null unless "city" holds a non-empty array; a non-object entry throws and
		// ends parsing with the cities read so far.
		if(json!=null&&json.has("city")){
			JSONArray array = json.getJSONArray("city");
			if(array!=null&&array.length()>0){
				cities = new ArrayList<SortCityInfo>();
				for(int i=0;i<array.length();i++){
					JSONObject obj = array.getJSONObject(i);
					SortCityInfo info = new SortCityInfo();
					info.farea_id = obj.optInt("Farea_id");
					info.cityNameCn = obj.optString("Farea_name");
					info.cityNamePinYin = obj.optString("Farea_name_en");
					info.sortStr = obj.optString("Fsort");
					info.fhot = obj.optInt("Fhot");
					info.cityNameCnShort = obj.optString("Fname_en_short");
					cities.add(info);
				}
			}
		}
	}

}
