/*
 * Reads one station's detail from the "data" object into a single StationInfo: the "remain" value,
 * an optional "pile" object, and the "sta" object with price, pile counts, contact, logo, discount
 * times and favorite flag.
 */
package cn.pelledor.network.http.packet;

import cn.pelledor.entry.StationInfo;
import cn.pelledor.entry.StationItemInfo;

import org.json.JSONObject;

public class ChargeItemDetailParser extends JsonParser{
	
	public StationInfo info;

	@Override
	public void parser(JSONObject json) throws Exception {
		if(json!=null&&json.has("data")){
			JSONObject rootJsonObject = json.getJSONObject("data");
			// Without "sta" the method returns before info is created, so info stays null.
			if(rootJsonObject==null||!rootJsonObject.has("sta"))return;
			info = new StationInfo();
			info.remain = rootJsonObject.optDouble("remain");
			StationItemInfo pile = new StationItemInfo();
			JSONObject pileObj = rootJsonObject.optJSONObject("pile");
			if(pileObj!=null){
				pile.itemId = pileObj.optLong("Fpile_id");
				pile.no = pileObj.optString("Fpile_no");
				pile.number = pileObj.optString("Fpile_number");
				pile.status = pileObj.optInt("Fstatus");
				// pileItem is set only when "pile" is present as an object.
				info.pileItem = pile;
			}
			// getJSONObject throws when "sta" is not an object; by then info is already assigned
			// with remain and the pile filled in, so callers see a partial result.
			JSONObject obj = rootJsonObject.getJSONObject("sta");
			if(obj!=null){
				info.fid = obj.optLong("Fsta_id");
				info.ftype = obj.optInt("Fsta_type");
				info.fname = obj.optString("Fsta_name");
				info.fprice = obj.optString("Fprice");
				info.ffree = obj.optInt("Fpile_count_free");
				info.ftotal = obj.optInt("Fpile_count");
				info.fphone = obj.optString("Ftel");
				info.faddr = obj.optString("Faddress");
				info.fpile_logo = obj.optString("Flogo_url_app");
				info.time1 = obj.optString("Fdisc_time1");
				info.time2 = obj.optString("Fdisc_time2");
				info.fdis_price = obj.optString("Fdisc_price");
				info.fpile_type = obj.optInt("Fpile_type");
				info.Ffavorites = obj.optInt("Ffavorites");
			}
			
		}
		
	}

}
