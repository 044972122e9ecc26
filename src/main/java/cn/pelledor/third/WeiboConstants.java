/*
 * Constants for Sina Weibo OAuth: the app key, the authorisation redirect page and the requested
 * scope list.
 */
package cn.pelledor.third;

/**
 * Interface fields are implicitly public static final; the scope string joins eight permissions
 * with commas.
 */
public interface WeiboConstants {

	/** 新浪微博应用的 APP_KEY */
	public static final String APP_KEY      = "YOUR_WEIBO_APP_KEY";
	
	/** 授权回调页 */
	public static final String REDIRECT_URL = "http://www.evstation.example";
	
	/**
	 * OAuth2.0 授权时申请的 Scope 权限，多个权限用逗号分隔。
	 */
	public static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,"
			+ "statuses_to_me_read,follow_app_official_microblog,"
			+ "invitation_write";
	}
