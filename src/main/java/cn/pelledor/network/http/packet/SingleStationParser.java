/*
 * Parses a station detail reply into a StationInfo and, from a "comment" array inside the same
 * station object, into a list of CommentInfo. The station part covers free and total pile counts,
 * favourites, distance, address, logo, two discount times with a discount price, and the comment
 * count. Both results sit in public fields, and infos stays null when there are no comments.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.CommentInfo;
import cn.pelledor.entry.StationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleStationParser extends JsonParser {

	public StationInfo info;
	
	public ArrayList<CommentInfo> infos = null;
			
	public SingleStationParser() {
	}

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("station")){
			// getJSONObject throws a JSONException when station is not an object, so parser fails
			// instead of leaving info null.
			JSONObject obj = json.getJSONObject("station");
			
			if(obj!=null){
				if(obj!=null){
					this.info = new StationInfo();
					info.fid             = obj.optLong("Fsta_id");
					info.ftype           = obj.optInt("Fsta_type");
					info.fname           = obj.optString("Fsta_name");
					info.fprice          = obj.optString("Fprice");
					info.ffree           = obj.optInt("Fpile_count_free");
					info.ftotal          = obj.optInt("Fpile_count");
					info.Ffavorites      = obj.optInt("Ffavorites");
					info.fdist           = obj.optDouble("dist");
					info.fmap_lng        = obj.optDouble("Fmap_lng");
					info.fmap_lat        = obj.optDouble("Fmap_lat");
					info.fphone          = obj.optString("Ftel");
					info.faddr           = obj.optString("Faddress");
					info.fpile_logo      = obj.optString("Flogo_url_app");
					info.time1           = obj.optString("Fdisc_time1");
					info.time2           = obj.optString("Fdisc_time2");
					info.fdis_price      = obj.optString("Fdisc_price");
					info.fpile_type      = obj.optInt("Fpile_type");
					info.fcomments       = obj.optInt("Fcomm_count");
				}
			}
			
			// The comment array is read from inside the station object, not from the top level of
			// the reply.
			JSONArray cmts = obj.optJSONArray("comment");
			if(cmts!=null&&cmts.length()>0){
				
				infos = new ArrayList<CommentInfo>();
				
				for(int i=0;i<cmts.length();i++){
					// This local info shadows the station field of the same name for the rest of
					// the loop body.
					CommentInfo info = new CommentInfo();
					JSONObject cmtobj = cmts.optJSONObject(i);
					
					info.cid  = cmtobj.optLong("cid");
					info.ordId = cmtobj.optString("Ford_id");
					info.content = cmtobj.optString("Fcontent");
					String timeString =  cmtobj.optString("Ftime");
					// Every T in the time is replaced by a space, so a value like 10T08:30 reads
					// 10 08:30; a letter T anywhere else in the string is replaced as well.
					if(timeString.contains("T")){
					   timeString = timeString.replace("T", " ");
					}
					
					info.date = timeString;
					info.staName = cmtobj.optString("Fsta_name");
					info.appendStr = cmtobj.optString("Fappend");
					info.uName = cmtobj.optString("Fvip_nick");
					info.appendTime = cmtobj.optString("Fappend_time");
					info.ulogo = cmtobj.optString("Flogo_url_app");
					info.uHeader = cmtobj.optString("Fhead_url_app");
					infos.add(info);
				}
			}
			
		}
	}
}
