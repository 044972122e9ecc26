/*
 * Wraps the app's server calls as one method per operation: account sign-in and sign-up, profile
 * and passwords, balance and recharge, stations and piles, charging orders, favorites, comments,
 * bank cards, withdrawals, station markers and file transfer. Nearly every method follows the same
 * three steps: build a response packet, build a request packet, and hand both to the inherited
 * sendPacket along with the caller's int token. The response packet holds the UICallBack, mContext
 * and the parser class for the reply, or null where no parser is given. The request packet is
 * usually a MapPostPacket with a path and a JSONObject body, sometimes a GetPacket, and special
 * packets for upload and download. Each method returns sendPacket's int unchanged, so callers get
 * whatever value the base class produces for that request.
 */
package cn.pelledor.network;

import android.content.Context;

import cn.pelledor.entry.BankInfo;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.BaseHttpRequest;
import cn.pelledor.network.http.BaseInPacket;
import cn.pelledor.network.http.FileCallBack;
import cn.pelledor.network.http.FileGetPacket;
import cn.pelledor.network.http.FileInPacket;
import cn.pelledor.network.http.FileUpInPacket;
import cn.pelledor.network.http.GetPacket;
import cn.pelledor.network.http.MapPostPacket;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.AccountParser;
import cn.pelledor.network.http.packet.AccountingParser;
import cn.pelledor.network.http.packet.BankParser;
import cn.pelledor.network.http.packet.CashParser;
import cn.pelledor.network.http.packet.ChargeItemDetailParser;
import cn.pelledor.network.http.packet.ChargeItemParser;
import cn.pelledor.network.http.packet.ChargeStationParser;
import cn.pelledor.network.http.packet.ChargeStatusParser;
import cn.pelledor.network.http.packet.CityParser;
import cn.pelledor.network.http.packet.CommentParser;
import cn.pelledor.network.http.packet.FavoriteParser;
import cn.pelledor.network.http.packet.FileParser;
import cn.pelledor.network.http.packet.MyBankParser;
import cn.pelledor.network.http.packet.OrderParser;
import cn.pelledor.network.http.packet.PayRecordParser;
import cn.pelledor.network.http.packet.Payparser;
import cn.pelledor.network.http.packet.SecurityParser;
import cn.pelledor.network.http.packet.SigleMark;
import cn.pelledor.network.http.packet.SingleStationParser;
import cn.pelledor.network.http.packet.UserParser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields, only two String constants. Every call builds new packet objects, so
 * the only state calls share is what BaseHttpRequest keeps, such as mContext.
 */
public class WTHttpManager extends BaseHttpRequest implements HttpAddress {
    public WTHttpManager(Context context) {
        // The context is passed to BaseHttpRequest. The methods below read it back as mContext
        // when they build each response packet.
        super(context);
    }

    //认证接口
    //1. 登陆
    public int login(UICallBack u, String uname, String pwd,
                     String devToken, int token) {
        // UserParser is passed as a Class object, so BaseInPacket can parse the sign-in reply into
        // user data without this class seeing it.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        JSONObject map = new JSONObject();

        try {
            map.put("uid", uname);
            map.put("pwd", pwd);
            // dev is the fixed value 1 in login, loginbyToken and regedit. In org.json, put with a
            // null value removes the key, so a null devToken sends a body with no dev_token entry.
            map.put("dev", 1);
            map.put("dev_token", devToken);
        } catch (JSONException e) {
            // The puts here take Strings and an int. JSONException is only raised for a null key
            // or a non-finite number, so this branch cannot be reached with these arguments.
            e.printStackTrace();
        }

        MapPostPacket mapPost = new MapPostPacket("/auth?t=sign_in",
                map);

        // The int token only goes to sendPacket and is never written into the body. Compare
        // loginbyToken, where the session token travels in the body as a String.
        return sendPacket(in, mapPost, token);
    }

    //2. 登陆(TOKEN)
    public int loginbyToken(UICallBack u, String utoken,
                            String devToken, int token) {
        // There are two tokens with different roles. utoken is the stored session string and is
        // sent in the body under "token". The int token is the request tag passed to sendPacket.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        JSONObject map = new JSONObject();
        try {
            map.put("token", utoken);
            map.put("dev", 1);
            map.put("dev_token", devToken);
        } catch (Exception ex) {
        }

        MapPostPacket mapPost = new MapPostPacket("/auth?t=sign_in_token",
                map);

        return sendPacket(in, mapPost, token);
    }

    //3. 邮箱/手机号存在验证接口
    public int check(UICallBack u, String uname, int token) {
        // The parser is null here, as in the other calls whose replies are only checked for
        // success. Calls that return data always name a parser class.
        BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
            map.put("uid", uname);
        } catch (Exception ex) {
        }

        MapPostPacket mapPost = new MapPostPacket(
                "/auth?t=exists_uid&uid=%d", map);

        return sendPacket(in, mapPost, token);
    }

    //4. 获取用户信息
    public int getMyInfo(UICallBack u, int token) {
        // The body is an empty JSONObject, yet the request is still a POST. The query's t value
        // alone selects the operation. The same pattern appears in getAccountMoney, checkMobile,
        // getBankList and delMyBank.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        JSONObject map = new JSONObject();

        MapPostPacket mapPost = new MapPostPacket("/vip?t=get_myinfo",
                map);

        return sendPacket(in, mapPost, token);
    }

    //5. 更新用户信息
    public int updateMyInfo(UICallBack u, EUserinfo us, int token) {
        // The field names differ from the entry: realName goes as name, idCard as idcard and birth as
        // birthDate. The catch takes any Exception, so a null us is swallowed and an empty body is
        // sent.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        // Because the catch below takes any Exception, a failure at one put skips every later key.
        // The request is still sent with whatever was added before the failure.
        JSONObject map = new JSONObject();
        try {
            map.put("nick", us.nick);
            map.put("sex", us.sex);
            map.put("name", us.realName);
            map.put("idcard", us.idCard);
            map.put("birthDate", us.birth);
        } catch (Exception ex) {
            }

        MapPostPacket mapPost = new MapPostPacket("/vip?t=update_myinfo",
                map);

        return sendPacket(in, mapPost, token);
    }

    //6. 修改密码
    public int updatePwd(UICallBack u, String oldPwd, String newPwd, int token) {
        // The old and new passwords go as plain body fields. The only check is whatever the server
        // applies.
        BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();

        try {
            map.put("oldPwd", oldPwd);
            map.put("newPwd", newPwd);
        } catch (Exception ex) {
        }

        MapPostPacket mapPost = new MapPostPacket("/vip?t=update_password",
                map);

        return sendPacket(in, mapPost, token);
    }

    //7. 注册
    public int regedit(UICallBack u, String uname, String pwd, String nickName,
                       String devToken, int token) {
        // This body matches login's keys plus nick. A null nickName or devToken drops that key
        // instead of failing.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        JSONObject map = new JSONObject();

        try {
            map.put("uid", uname);
            map.put("pwd", pwd);
            map.put("nick", nickName);
            map.put("dev", 1);
            map.put("dev_token",devToken);
        } catch (Exception ex) {
            }

        MapPostPacket mapPost = new MapPostPacket("/auth?t=sign_up",
                map);

        return sendPacket(in, mapPost, token);
    }

    //8. 退出登陆
    public int ExitApp(UICallBack u, String utoken, int token) {
        BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();

        try {
            map.put("token", utoken);
        } catch (Exception ex) {
        }

        MapPostPacket mapPost = new MapPostPacket("/auth?t=sign_out",
                map);

        return sendPacket(in, mapPost, token);
    }

    public int getUserInfo(UICallBack u, String uname, String pwd,
                           String nickName, int token) {
        // Posts to the same /auth?t=sign_up path as regedit and also uses UserParser. The
        // difference is that the body leaves out dev and dev_token.
        BaseInPacket in = new BaseInPacket(u, mContext, UserParser.class);

        JSONObject map = new JSONObject();

        try {
            map.put("uid", uname);
            map.put("pwd", pwd);
            map.put("nick", nickName);
        } catch (Exception ex) {
        }

        MapPostPacket mapPost = new MapPostPacket("/auth?t=sign_up",
                map);

        return sendPacket(in, mapPost, token);
    }

  //vip 
    //1. 获取当前账户余额
    public int getAccountMoney(UICallBack u, int token){
    	// Reads the balance with an empty body. The reply is parsed by the same Payparser used for
    	// recharge and its history.
    	BaseInPacket in = new BaseInPacket(u, mContext, Payparser.class);
    	 JSONObject map = new JSONObject();
    	 MapPostPacket mapPost = new MapPostPacket(
                 "/vip?t=get_remain", map);
        return sendPacket(in, mapPost, token);
    }
    //2. 充值接口
    public int addAccountMoney(UICallBack u, int type, double money, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, Payparser.class);
   	 JSONObject map = new JSONObject();
   	 try {
			// put(String, double) throws JSONException for NaN or infinite values. For example,
			// money = Double.NaN leaves the body as {"type":type}, prints the stack trace, and
			// still sends the request.
			map.put("type", type);
			map.put("money", money);
		} catch (JSONException e) {
			e.printStackTrace();
		}
   	 MapPostPacket mapPost = new MapPostPacket(
   			"/pay?t=recharge", map);
       return sendPacket(in, mapPost, token);
    }
    //3 充值记录
    public int getAccountMoneyRecord(UICallBack u, int index, int psize, int token){
    	// Hits the same /pay?t=get_recharge path as getRecharge, but parses with Payparser instead
    	// of PayRecordParser. The pageIndex and pageSize values are passed through unchecked.
    	BaseInPacket in = new BaseInPacket(u, mContext, Payparser.class);
       	 JSONObject map = new JSONObject();
       	 try {
    			map.put("pageSize", psize);
    			map.put("pageIndex", index);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
       	 MapPostPacket mapPost = new MapPostPacket(
       			"/pay?t=get_recharge", map);
           return sendPacket(in, mapPost, token);
    }
    
    public int checkMobile(UICallBack u, int token){
    	// The reply for the mobile-bind lookup is parsed by AccountParser. No body fields are
    	// sent.
    	BaseInPacket in = new BaseInPacket(u, mContext, AccountParser.class);
           	 JSONObject map = new JSONObject();
           	 MapPostPacket mapPost = new MapPostPacket(
           			"/vip?t=get_mobile_bind", map);
               return sendPacket(in, mapPost, token);
    }
    //4 获取修改密码的验证码
    public int getMobileCode4Update(UICallBack u, String uname, String mobile, int token){
    	// This is the first step of the forgot-password flow on the /auth path. It sends the same
    	// uid and mobile keys that updatePwdByMobile repeats along with pwd and code.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("uid", uname);
			map.put("mobile", mobile);
		} catch (Exception ex) {
		}

        MapPostPacket mapPost = new MapPostPacket("/auth?t=send_sms4update_password",
                map);

        return sendPacket(in, mapPost, token);
    }
    //5. 修改登陆密码(忘记密码使用)
    public int updatePwdByMobile(UICallBack u, String uname, String mobile, String pwd, String code, int token){
    	// The code field carries the value the caller supplies. This method does not check it
    	// against anything held on the client.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("uid", uname);
			map.put("mobile", mobile);
			map.put("pwd", pwd);
			map.put("code", code);
		} catch (Exception ex) {
		}

        MapPostPacket mapPost = new MapPostPacket("/auth?t=update_password_bymobile",
                map);

        return sendPacket(in, mapPost, token);
    }
    //6 添加手机（获取修改验证码）
    public int getMobileCode4Bind(UICallBack u, String mobile, String pwd,  int token){
    	// The /vip counterpart to getMobileCode4Update. Its mobile and pwd keys reappear in
    	// AddMobileBind together with code.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {			
			map.put("mobile", mobile);
			map.put("pwd", pwd);
		} catch (Exception ex) {
		}

        MapPostPacket mapPost = new MapPostPacket("/vip?t=get_sms4update_mobile",
                map);

        return sendPacket(in, mapPost, token);
    }
    //7 添加手机(绑定手机)
    public int AddMobileBind(UICallBack u, String mobile, String pwd, String code, int token){
    	// This call differs from getMobileCode4Bind only by the extra code key and the
    	// update_mobile path.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {																				
			map.put("pwd", pwd);
			map.put("mobile", mobile);
			map.put("code", code);
		} catch (Exception ex) {
		}

        MapPostPacket mapPost = new MapPostPacket("/vip?t=update_mobile",
                map);

        return sendPacket(in, mapPost, token);
    }
    //8 支付密码 获取修改验证码
    public int getMobileCode4Pay(UICallBack u, String pwd,int token){
    	// Only the login password is sent. Unlike the other SMS requests, no mobile number goes in
    	// the body.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {					
        	map.put("pwd", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/vip?t=get_sms4paypassword",
                map);

        return sendPacket(in, mapPost, token);
    }
    //9 修改支付密码
    public int updatePayPwdByMobile(UICallBack u, String loginpwd, String npwd, String code,int token){
    	// The two passwords are renamed on the wire: loginpwd is sent as lpwd and npwd as pwd.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);
    	
    	 JSONObject map = new JSONObject();
         try {
         	map.put("lpwd", loginpwd);
 			map.put("pwd", npwd);
 			map.put("code", code);
 		} catch (Exception ex) {
 		}
    	 MapPostPacket mapPost = new MapPostPacket(
    			 "/vip?t=update_paypassword", map);
        return sendPacket(in, mapPost, token);
    }
    
    
    //区域接口
    public int getAllCity(UICallBack u, int token){
    	// The GetPacket carries no body, so the whole request is the path and query.
    	BaseInPacket in = new BaseInPacket(u, mContext, CityParser.class);

   	 	GetPacket getPacket = new GetPacket("/area?t=get_city_all");

        return sendPacket(in, getPacket, token);
    }

  //获取充电站接口

    public int getChargeStationList(UICallBack u, int cityid, String cityName,String cityNameEn, String key, String staType,
            						int dist, int sort, double lat, double lng, int pageSize, int pageIndex, int token){
    	// Dist, sort, lat and lng are forwarded as given, and the paging values are forwarded
    	// without checks. getChargeStationListMap sends the same keys except pageSize and
    	// pageIndex.
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStationParser.class);

        JSONObject map = new JSONObject();
        try {		
        	map.put("cityId", cityid);
        	map.put("cityName", cityName);
        	map.put("cityName_en", cityNameEn);
        	map.put("key", key);
        	map.put("staType", staType);
        	map.put("dist", dist);
        	map.put("sort", sort);
        	// If lat or lng is NaN or infinite, put throws here and the silent catch skips every
        	// later key. For example, lat = NaN sends only the keys from cityId through sort.
        	map.put("lat", lat);
        	map.put("lng", lng);
        	map.put("pageSize", pageSize);
        	map.put("pageIndex", pageIndex);
			
		} catch (Exception ex) {
			}

        MapPostPacket mapPost = new MapPostPacket("/station?t=get4list",
                map);

        return sendPacket(in, mapPost, token);
    }
    //4. 获取充电站接口 - MAP
    public int getChargeStationListMap(UICallBack u, int cityid, String cityName,String cityNameEn, String key, String staType,
            						int dist, int sort, double lat, double lng, int token){
    	 // Uses the same parser and the same keys as getChargeStationList, minus the paging keys.
    	 // It posts to the get4map path instead of get4list.
    	 BaseInPacket in = new BaseInPacket(u, mContext, ChargeStationParser.class);

        JSONObject map = new JSONObject();
        try {		
        	map.put("cityId", cityid);
        	map.put("cityName", cityName);
        	map.put("cityName_en", cityNameEn);
        	map.put("key", key);
        	map.put("staType", staType);
        	map.put("dist", dist);
        	map.put("sort", sort);
        	map.put("lat", lat);
        	map.put("lng", lng);
			
		} catch (Exception ex) {
			}

        MapPostPacket mapPost = new MapPostPacket("/station?t=get4map",
                map);

        return sendPacket(in, mapPost, token);
    }
    //5. 获取充电站的充电桩接口
    public int getChargeStationItem(UICallBack u,long sta_id,int pageSize,
            						int pageIndex,int token){
    	 // The long station id is sent as staId together with paging. The reply is parsed as a
    	 // list of piles by ChargeItemParser.
    	 BaseInPacket in = new BaseInPacket(u, mContext, ChargeItemParser.class);
    	 
	        JSONObject map = new JSONObject();
	        try {
				map.put("staId", sta_id);
	        	map.put("pageSize", pageSize);
	   			map.put("pageIndex", pageIndex);
	   			} catch (Exception ex) {
				}
	
	        MapPostPacket mapPost = new MapPostPacket("/pile?t=get",
	                map);
	
	        return sendPacket(in, mapPost, token);
    }
    
  //6. 获取充电站详细资料
    public int getChargeStationDetail(UICallBack u, long sta_id,int token){
    	// The single-station reply uses SingleStationParser. getAbout, for the same staId, uses
    	// ChargeStationParser.
    	BaseInPacket in = new BaseInPacket(u, mContext, SingleStationParser.class);

	        JSONObject map = new JSONObject();
	        try {
					map.put("staId", sta_id);
				} catch (Exception ex) {
			}
	
	        MapPostPacket mapPost = new MapPostPacket("/station?t=get_detail",
	                map);
	
	        return sendPacket(in, mapPost, token);
	   }

    public int getAbout(UICallBack u, long staId, int token) {
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStationParser.class);

        JSONObject map = new JSONObject();
        try {
		        map.put("staId", staId); 
		     } catch (Exception ex) {
				}
		
		        MapPostPacket mapPost = new MapPostPacket("/station?t=get_about",
		                map);
        
        return sendPacket(in, mapPost, token);
    }

    //7. 获取我的收藏列表
    public int pay(UICallBack u, String pwd,int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStationParser.class);
    	
	        JSONObject map = new JSONObject();
	        try {
				map.put("pwd", pwd);
	   			} catch (Exception ex) {
				}
	
	        MapPostPacket mapPost = new MapPostPacket("/favorites?t=get",
	                map);
	
	        return sendPacket(in, mapPost, token);  	 
 }

    //8. 提交用户反馈 
    public int sendFeedBack(UICallBack u,String content, String uid,int token){
    	// uid comes from the caller and is not read from any session state. The caller must pass
    	// the current user's id.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);
    	
	        JSONObject map = new JSONObject();
	        try {
				map.put("msg", content);
				map.put("uid", uid);
	   			} catch (Exception ex) {
				}
	
	        MapPostPacket mapPost = new MapPostPacket("/more?t=feedback",
	                map);
	
	        return sendPacket(in, mapPost, token);  	 
    }

  //9. 根据桩编号获取充电桩信息
    public int getItemBy(UICallBack u, String pileNumber, int token){
    	// Looks up a pile by its String number for charging. getItemStatus instead takes the
    	// numeric pileId.
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeItemDetailParser.class);
    	
	        JSONObject map = new JSONObject();
	        try {
				map.put("pileNumber", pileNumber);
	   			} catch (Exception ex) {
				}
	
	        MapPostPacket mapPost = new MapPostPacket("/pile?t=get4charge",
	                map);
	
	        return sendPacket(in, mapPost, token);  	 
    }
 //10. 根据充电桩ID获取充电桩状态
    public int getItemStatus(UICallBack u, long pileId,
			int token) {
    	// The parser is null, so the status reply is handed back without being turned into an
    	// entry object.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);
    	
	        JSONObject map = new JSONObject();
	        try {
				map.put("pileId", pileId);
	   			} catch (Exception ex) {
				}
	
	        MapPostPacket mapPost = new MapPostPacket("/pile?t=get_status",
	                map);
	     	return sendPacket(in, mapPost, token); 
	}

    //9.  充电量换算金额接口
	public int changeItemOrder(UICallBack u,long pid,int type, int value,int token){
		// value_type tells the server how to read value. No parser is set, so the converted amount
		// reaches the callback unparsed.
		BaseInPacket in = new BaseInPacket(u, mContext, null);
    
        
        JSONObject map = new JSONObject();
        try {
        	map.put("pileId",pid);
            map.put("value_type", type);
            map.put("value", value);
        } catch (Exception ex) {
        }
        MapPostPacket mapPost = new MapPostPacket("/charge?t=value2money",
                map);
        
        return sendPacket(in, mapPost, token); 
	}

  //10. 提交充电订单
    public int addItemOrder(UICallBack u, String pileNumber,double price, double disc_price,
    		  String disc_time1, String disc_time2, int value_type, int value,
    		  double ord_amount, int pay_type, double pay_amount,
    		  double pay_remain, String pay_password, int token){
    	   // This builds the charging order. It combines price, discount window, value, order
    	   // amount, payment split and pay password into one body.
    	   BaseInPacket in = new BaseInPacket(u, mContext, null);
    		
    		 	JSONObject map = new JSONObject();
    	        try {
    	        	// The String pileNumber is written under the key pileId. getItemStatus, by
    	        	// contrast, sends a long under that same key.
    	        	map.put("pileId", pileNumber);
    	        	// Price, disc_price, ord_amount, pay_amount and pay_remain are doubles. If any
    	        	// is NaN or infinite, the silent catch drops it and every key after it. For
    	        	// example, a NaN price leaves only pileId in the body.
    	        	map.put("price", price);
    	        	map.put("disc_price", disc_price);
    	        	map.put("disc_time1", disc_time1);
    	        	map.put("disc_time2", disc_time2);

    	        	map.put("value_type", value_type);
    	        	map.put("value", value);
    	        	map.put("ord_amount", ord_amount);
    	        	map.put("pay_type", pay_type);
    	        	map.put("pay_amount", pay_amount);
    	        	map.put("pay_remain", pay_remain);
    	        	map.put("pay_password", pay_password);
    			} catch (Exception ex) {
    				}

    	        MapPostPacket mapPost = new MapPostPacket("/charge?t=add_order",
    	                map);

    	        return sendPacket(in, mapPost, token);  	
    }

  //订单接口
    //1. 获取当前订单中的充电状态
    public int getChargeOrderStatus(UICallBack u,int token){
    	   // Gets the orders currently charging. delChargeProgressItem removes one of them through
    	   // the matching delete_ordering path.
    	   BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);
          JSONObject map = new JSONObject();

           MapPostPacket mapPost = new MapPostPacket("/order?t=get_ordering",
                   map);

           return sendPacket(in, mapPost, token);  	
    }
  //2. 按订单ID获取充电状态
    public int getChargeSingleOrderStatus(UICallBack u,long[] ordIds,int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);
    	 JSONObject map = new JSONObject();
         try {
 			// JSONArray(Object) accepts a primitive array and copies its elements. For example,
 			// {3, 7} becomes {"ids":[3,7]}. If the constructor throws, the catch leaves ids out of
 			// the body.
 			map.put("ids", new org.json.JSONArray(ordIds));
 		} catch (Exception ex) {
 		}

         MapPostPacket mapPost = new MapPostPacket("/order?t=get_ordering_status",
                 map);

         return sendPacket(in, mapPost, token);
    }
  //5. 获取广告消息
    public int getAd(UICallBack u,int token){
    	 // The adverts request uses ChargeStatusParser and an empty body.
    	 BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);
         JSONObject map = new JSONObject();

         MapPostPacket mapPost = new MapPostPacket("/more?t=get_adverts",
                 map);

         return sendPacket(in, mapPost, token);
	}
    
    //更新接口
   
    
    public int getVersion(UICallBack u, int token){
    	 BaseInPacket in = new BaseInPacket(u, mContext, null);
    	 
    	 // Starts at null. If the URL cannot be built, sendPacket receives that null packet.
    	 GetPacket get = null;
 		try {
 			// Unlike every other call, which passes a path starting with "/", this one builds a
 			// full URL from scheme, host, port 443 and path through the four-argument URL
 			// constructor.
 			get = new GetPacket(new URL("https", "update-host.example",
 					443, "/app/version?t=android"));
 		} catch (MalformedURLException e) {
 			e.printStackTrace();
 		}
	        return sendPacket(in, get, token);
		}
    
    //收藏接口 
    public int getFavoriteList(UICallBack u, String lng, String lat, int psize,int pindex,int token){
    	// lng and lat are Strings here, so they go into the JSON as quoted strings. The station
    	// list methods send them as numbers.
    	BaseInPacket in = new BaseInPacket(u, mContext, FavoriteParser.class);

        JSONObject map = new JSONObject();

        try {
			map.put("lng", lng);
			map.put("lat", lat);
			map.put("pageSize", psize);
			map.put("pageIndex", pindex);
		} catch (Exception ex) {
		}

        MapPostPacket post = new MapPostPacket("/favorites?t=get",
                map);

        return sendPacket(in, post, token);  	
    }
    //添加收藏
    public int addFavorite(UICallBack u, long staId, int token){
    	// addFavorite and delFavorite send the same {"staId":...} body. They differ only in the t
    	// value, add or delete.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();

        try {
			map.put("staId", staId);
		} catch (Exception ex) {
		}

        MapPostPacket post = new MapPostPacket("/favorites?t=add",
                map);

        return sendPacket(in, post, token);  
    }
//取消收藏

    public int delFavorite(UICallBack u, long staId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();

        try {
			map.put("staId", staId);
		} catch (Exception ex) {
		}

        MapPostPacket post = new MapPostPacket("/favorites?t=delete",
                map);

        return sendPacket(in, post, token);  
    }
    //更新头像
    public static final String POST_FILE = "tfile";
    /**
     * updateHeader places its File under POST_FILE. POST_FILES is the multi-file key name kept
     * next to it.
     */
    public static final String POST_FILES = "tfiles";
  //提交手机的头像
    public int updateHeader(UICallBack u, String filePath, int token){
    	// The upload uses FileUpInPacket instead of BaseInPacket. It receives the token directly
    	// as well as through sendPacket.
    	FileUpInPacket in = new FileUpInPacket(u, mContext, token);
	 		 	
	        	 // A HashMap is used instead of a JSONObject, so the value can be a File object
	        	 // rather than JSON text. new File only wraps the path and does not check that the
	        	 // file exists. A null filePath makes the File constructor throw out of this
	        	 // method, because nothing here catches it.
	        	 HashMap<String, Object> map = new HashMap<String, Object>();
	        	 map.put(POST_FILE, new File(filePath));

	        	 MapPostPacket mapPost = new MapPostPacket("/vip?t=upload_head",
	 	                map);
	
	        return sendPacket(in, mapPost, token);  
    }
  //获取评论列表
    public int getMyCmtList(UICallBack u, int index, int psize, int token) {
    	// Lists the user's own comments by page. getStationCmtList sends the same paging keys plus
    	// staId to the station path.
    	BaseInPacket in = new BaseInPacket(u, mContext, CommentParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("pageIndex", index);
			map.put("pageSize", psize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/vip?t=get_comment",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int getStationCmtList(UICallBack u,long staId, int index, int psize, int token) {
    	BaseInPacket in = new BaseInPacket(u, mContext, CommentParser.class);

        JSONObject map = new JSONObject();
        try {
        	map.put("staId", staId);
			map.put("pageIndex", index);
			map.put("pageSize", psize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/station?t=get_comment",
                map);

        return sendPacket(in, mapPost, token);
    }
    //充电记录
    public int getMyPreList(UICallBack u, int index, int psize, int token) {
    	// History orders come from get_his_order. delPreChargeOrderItem removes one of them
    	// through delete_his_order.
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("pageIndex", index);
			map.put("pageSize", psize);
		} catch (Exception e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=get_his_order",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * Orders from get_order pair with delNearChargeOrderItem, which posts to delete_order.
     */
    public int getMyNextList(UICallBack u, int index, int psize, int token) {
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("pageIndex", index);
			map.put("pageSize", psize);
		} catch (Exception e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=get_order",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * A new comment is keyed by the order id. appendComment adds to an existing comment by its
     * cmtId.
     */
    public int addComment(UICallBack u, long ordId, String content,int token) {
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
        	map.put("ordId", ordId);
			map.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=comment",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int appendComment(UICallBack u, long cmtId, String content,int token) {
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
        	map.put("cmtId", cmtId);
			map.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=append_comment",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * This takes a long ordId plus a src value and uses get_order_detail. getOrderDetail takes a
     * String ordId, has no src, and uses get_order_detailEx. Both parse with OrderParser.
     */
    public int getChargeDetail(UICallBack u, int src, long ordId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, OrderParser.class);

        JSONObject map = new JSONObject();
        try {
        	map.put("src", src);
			map.put("ordId", ordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=get_order_detail",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int getOrderDetail(UICallBack u, String ordId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, OrderParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("ordId", ordId);
		} catch (Exception e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=get_order_detailEx",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * Stops an active charge through /charge, not /order. It leaves deleting the order record to
     * the delete calls below.
     */
    public int stopCharge(UICallBack u, long ordId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("ordId", ordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/charge?t=stop_order",
                map);

        return sendPacket(in, mapPost, token);
    }

    public int delChargeProgressItem(UICallBack u, long ordId, int token){
    	// Each of the three delete calls sends only ordId and reads the reply with
    	// ChargeStatusParser. The t value picks which list the order is removed from:
    	// delete_ordering, delete_his_order or delete_order.
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("ordId", ordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=delete_ordering",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int delPreChargeOrderItem(UICallBack u, long ordId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("ordId", ordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=delete_his_order",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int delNearChargeOrderItem(UICallBack u, long ordId, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, ChargeStatusParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("ordId", ordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/order?t=delete_order",
                map);

        return sendPacket(in, mapPost, token);
    }

    //银行卡
    public int getBankList(UICallBack u,  int token) {
    	// Gets the list of selectable banks. getMyBankInfo gets the user's saved card with
    	// MyBankParser.
    	BaseInPacket in = new BaseInPacket(u, mContext, BankParser.class);

        JSONObject map = new JSONObject();
        MapPostPacket mapPost = new MapPostPacket("/bank?t=get_items",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int getMyBankInfo(UICallBack u, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, MyBankParser.class);

        JSONObject map = new JSONObject();
        MapPostPacket mapPost = new MapPostPacket("/bank?t=get",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * bid is sent as bnkId and uname as name. code is an int here, while the SMS-based password
     * calls send code as a String.
     */
    public int saveBankInfo(UICallBack u, int bid, String account, String uname, int code, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, BankParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("bnkId", bid);
			map.put("account", account);
			map.put("name", uname);
			map.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/bank?t=save",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * The body is empty, so the server works out which card to delete from the session alone.
     */
    public int delMyBank(UICallBack u, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        MapPostPacket mapPost = new MapPostPacket("/bank?t=delete",
                map);

        return sendPacket(in, mapPost, token);
    }
    //提现
    public int checkSecurity(UICallBack u, int token){
    	// The security-items reply is parsed by SecurityParser. It is grouped with the withdrawal
    	// calls.
    	BaseInPacket in = new BaseInPacket(u, mContext, SecurityParser.class);

        JSONObject map = new JSONObject();
        MapPostPacket mapPost = new MapPostPacket("/vip?t=get_security_items",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int sendCodeForChangeBank(UICallBack u, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        MapPostPacket mapPost = new MapPostPacket("/bank?t=send_sms4change",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * Both withdrawal lists send the same paging keys. get_history returns finished withdrawals
     * and get_doing returns pending ones, both parsed by CashParser.
     */
    public int getCashHis(UICallBack u, int pageSize, int pageIndex, int token) {
    	 BaseInPacket in = new BaseInPacket(u, mContext, CashParser.class);

         JSONObject map = new JSONObject();
         try {
 			map.put("pageSize", pageSize);
 			map.put("pageIndex", pageIndex);
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}

         MapPostPacket mapPost = new MapPostPacket("/withdraw?t=get_history",
                 map);

         return sendPacket(in, mapPost, token);
    }
    public int getCashing(UICallBack u, int pageSize, int pageIndex, int token){
    	 BaseInPacket in = new BaseInPacket(u, mContext, CashParser.class);

         JSONObject map = new JSONObject();
         try {
 			map.put("pageSize", pageSize);
 			map.put("pageIndex", pageIndex);
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}

         MapPostPacket mapPost = new MapPostPacket("/withdraw?t=get_doing",
                 map);

         return sendPacket(in, mapPost, token);
    }
    public int applyCash(UICallBack u, BankInfo info, double money, String pwd, int token){
    	// Only JSONException is caught. A null info throws NullPointerException out of this method
    	// before any request is sent.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("bnkId", info.bankId);
			map.put("bnkName", info.bankName);
			map.put("account", info.account);
			// A NaN or infinite money makes this put throw. The body then keeps the bank fields
			// but has neither amount nor pwd, and the request is still sent.
			map.put("amount", money);
			map.put("pwd", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/withdraw?t=add",
                map);

        return sendPacket(in, mapPost, token);
    }
    /**
     * The withdrawal id is a String. This call does not convert it to a number.
     */
    public int delCash(UICallBack u, String id, int token){
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/withdraw?t=delete",
                map);

        return sendPacket(in, mapPost, token);
    }
    //充值记录
    public int getRecharge(UICallBack u,int pageSize, int pageIndex, int token){
    	 // Same path as getAccountMoneyRecord, but the reply goes through PayRecordParser.
    	 BaseInPacket in = new BaseInPacket(u, mContext, PayRecordParser.class);

         JSONObject map = new JSONObject();
         try {
 			map.put("pageSize", pageSize);
 			map.put("pageIndex", pageIndex);
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}

         MapPostPacket mapPost = new MapPostPacket("/pay?t=get_recharge",
                 map);

         return sendPacket(in, mapPost, token);
    }
    /**
     * Account-ledger pages come from get_accounting and are parsed by AccountingParser.
     */
    public int getAccounting(UICallBack u, int pageSize, int pageIndex, int token){
    	 BaseInPacket in = new BaseInPacket(u, mContext, AccountingParser.class);

         JSONObject map = new JSONObject();
         try {
 			map.put("pageSize", pageSize);
 			map.put("pageIndex", pageIndex);
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}

         MapPostPacket mapPost = new MapPostPacket("/pay?t=get_accounting",
                 map);

         return sendPacket(in, mapPost, token);
    }
    public int getMark(UICallBack u, long staid, int token){
    	 // The marker for one station is parsed by SigleMark.
    	 BaseInPacket in = new BaseInPacket(u, mContext, SigleMark.class);

         JSONObject map = new JSONObject();
         try {
  			map.put("staId", staid);
  		} catch (JSONException e) {
  			e.printStackTrace();
  		}
         MapPostPacket mapPost = new MapPostPacket("/station?t=get_marker",
                 map);
         return sendPacket(in, mapPost, token);
    }
    public int addMark(UICallBack u, StationInfo info, int token){
    	// Only JSONException is caught, so a null info throws NullPointerException before sending.
    	// The StationInfo fields map to server keys: station_name becomes staName,
    	// fmap_lng/fmap_lat become lng/lat, ftotal becomes pileCount, ftype becomes pileType,
    	// fprice becomes price and fphone becomes tel.
    	BaseInPacket in = new BaseInPacket(u, mContext, AccountingParser.class);

        JSONObject map = new JSONObject();
        try {
			map.put("staName", info.station_name);
			map.put("lng", info.fmap_lng);
			map.put("lat", info.fmap_lat);
			map.put("about", info.about);
			map.put("pileCount", info.ftotal);
			map.put("pileType", info.ftype);
			map.put("price", info.fprice);
			map.put("tel", info.fphone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/station?t=add_marker",
                map);

        return sendPacket(in, mapPost, token);
    }
    public int updateMark(UICallBack u, StationInfo info, int token){
    	// The keys match addMark's, plus staId taken from info.fid so the server knows which
    	// marker to change. There is no parser, so the reply reaches the callback as is.
    	BaseInPacket in = new BaseInPacket(u, mContext, null);

        JSONObject map = new JSONObject();
        try {
			map.put("staName", info.station_name);
			map.put("staId", info.fid);
			map.put("lng", info.fmap_lng);
			map.put("lat", info.fmap_lat);
			map.put("about", info.about);
			map.put("pileCount", info.ftotal);
			map.put("pileType", info.ftype);
			map.put("price", info.fprice);
			map.put("tel", info.fphone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        MapPostPacket mapPost = new MapPostPacket("/station?t=update_marker",
                map);

        return sendPacket(in, mapPost, token);
    }

    public int downloadFile(FileCallBack callBack, String saveFilePath, String url, int token){
    	 // The target path is only wrapped here. Whether the file gets created or overwritten is
    	 // up to FileInPacket.
    	 File file = new File(saveFilePath);

         // This is the one call that passes no mContext. The FileCallBack, the destination File
         // and FileParser are all the response side needs.
         FileInPacket in = new FileInPacket(callBack,file,
                 FileParser.class);

         FileGetPacket getPacket = new FileGetPacket();

         // The full URL comes from the caller. The false flag is passed through to
         // FileGetPacket.setUrl unchanged.
         getPacket.setUrl(url, false);

         return sendPacket(in, getPacket, token);
    }
}
