/*
 * Builds CommentInfo entries from the "comment" array, copying id, order id, content, station
 * name, appended text and time, nickname, and logo and avatar URLs. infos stays null when the
 * array is missing or empty.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.CommentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentParser extends JsonParser{
	
	public ArrayList<CommentInfo> infos;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("comment")){
			JSONArray array = json.optJSONArray("comment");
			if(array!=null&&array.length()>0){
				infos = new ArrayList<CommentInfo>();
				for(int i=0; i<array.length();i++){
					CommentInfo info = new CommentInfo();
					JSONObject obj = array.optJSONObject(i);
					info.cid = obj.optLong("cid");
					info.ordId = obj.optString("Ford_id");
					info.content = obj.optString("Fcontent");
					String timeString = obj.optString("Ftime");
					// Every "T" is replaced by a space, so ISO-style text like "<date>T08:30:00"
					// shows as "<date> 08:30:00"; a "T" elsewhere in the text is replaced too.
					if(timeString.contains("T")){
						timeString = timeString.replace("T", " ");
					}
					info.date = timeString;
					info.staName = obj.optString("Fsta_name");
					info.appendStr = obj.optString("Fappend");
					info.uName = obj.optString("Fvip_nick");
					info.appendTime = obj.optString("Fappend_time");
					info.ulogo = obj.optString("Flogo_url_app");
					info.uHeader = obj.optString("Fhead_url_app");
					infos.add(info);
				}
			}
		}
		
	}

}
