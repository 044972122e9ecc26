package cn.pelledor.network.http.packet;

import cn.pelledor.entry.EUserinfo;

import org.json.JSONObject;

public class UserParser extends JsonParser{
	
	public EUserinfo info= null;
	
	public UserParser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&!"".equals(json)){
			if(json.has("data")){
              
				// info stays null when "data" is missing or is not an object.
				JSONObject obj = json.optJSONObject("data");
				
				if(obj!=null){
					info = new EUserinfo();
				    info.head     = obj.optString("head");
				    info.nick     = obj.optString("nick");
				    info.token    = obj.optString("token");
				    // Several keys differ from the field names: "uid" to uname, "rank" to level,
				    // "name" to realName and "idcard" to idCard.
				    info.uname    = obj.optString("uid");
				    info.level    = obj.optString("rank");
				    
				    info.sex      = obj.optInt("sex");
				    
				    info.realName = obj.optString("name");
				    info.idCard   = obj.optString("idcard");
				    info.birth    = obj.optString("birth_date");
				    
				}
			}//data
		}
		
	}
	
}
