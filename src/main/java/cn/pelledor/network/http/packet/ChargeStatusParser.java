/*
 * Parses either charge orders or adverts from one response, not both: when "order" is present it
 * fills statusInfos and any "adverts" key is ignored; otherwise an "adverts" array fills ads with
 * URL and description pairs. Each list stays null when its array is missing or empty.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.ChargeStatusInfo;
import cn.pelledor.entry.NewsInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeStatusParser extends JsonParser {
	
	public ArrayList<ChargeStatusInfo> statusInfos;
	public ArrayList<NewsInfo> ads;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null){
			if(json.has("order")){
				JSONArray array = json.optJSONArray("order");
				if(array!=null&&array.length()>0){
					statusInfos = new ArrayList<ChargeStatusInfo>();
					for(int i=0;i<array.length();i++){
						ChargeStatusInfo status = new ChargeStatusInfo();
						JSONObject obj = array.optJSONObject(i);
						// Non-object entries are skipped.
						if(obj!=null){
							status.ford_id = obj.optString("Ford_id");
							status.fstatus_desc = obj.optString("Fstatus");
							status.fsta_name = obj.optString("Fsta_name");
							status.fsta_no = obj.optString("Fpile_no");
							status.ford_amount = obj.optDouble("Ford_amount");
							status.fchg_amount = obj.optDouble("Fchg_amount");
							// The explicit 0 default makes a missing energy or price value read as
							// 0, whereas the two amounts above use optDouble without a default and
							// read NaN.
							status.ford_kw = obj.optDouble("Ford_kw", 0);
							status.fchg_kw = obj.optDouble("Fchg_kw",0);
							status.fprice = obj.optDouble("Fprice", 0);
							status.fpro = obj.optString("Fprogress");
							status.sta_order_date = obj.optString("Ford_time");
							statusInfos.add(status);
						}
					}
				}
			}else if(json.has("adverts")){
				JSONArray adArr = json.getJSONArray("adverts");
				if(adArr!=null&&adArr.length()>0){
					ads = new ArrayList<NewsInfo>();
					for(int i=0;i<adArr.length();i++){
						JSONObject obj = adArr.optJSONObject(i);
						String url = obj.optString("Furl");
						String desc = obj.optString("Fdetail");
						// Adverts without a URL are dropped, so ads can end up empty but non-null.
						if(url==null||"".equals(url))continue;
						NewsInfo info = new NewsInfo();
						info.url = url;
						info.desc = desc;
						ads.add(info);
					}
					
				}
			}
		}
	}

}
