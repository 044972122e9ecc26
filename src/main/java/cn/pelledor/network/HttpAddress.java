/*
 * Collects the relative request paths the client sends to the charging-service backend, together
 * with the host and port that request packets combine them with. Each path is a servlet-style
 * resource plus a "t" query parameter that selects the operation, so several constants share one
 * resource and differ only in "t". GetPacket and FileGetPacket build an https URL from APP_HOST,
 * APP_PORT and one of these paths. Interface fields are implicitly public, static and final, so
 * the modifiers here change nothing.
 */
package cn.pelledor.network;

public interface HttpAddress {
    /**
     * Together with APP_PORT, this host is the target of the String-path constructors of GetPacket
     * and FileGetPacket, with the scheme always set to https.
     */
    static final String APP_HOST = "mapi1.powerhub.example";
    static final String APP_GLOA_HOST = "powerhub.example";
    static final int APP_PORT = 443;
    /**
     * Sign-in, token sign-in, sign-out and sign-up all go to the same /auth resource and differ
     * only by the "t" value.
     */
    static final String URL_LOGIN = "/auth?t=sign_in";// 登入
    static final String URL_LOGIN_TOKEN = "/auth?t=sign_in_token";// token登入
    static final String URL_LOGOUT = "/auth?t=sign_out";// 登出
    static final String URL_REGEDIT = "/auth?t=sign_up";// 注册
    static final String URL_FIND_PWD_BY_EMAIL = "/auth?t=get_password_byemai";// 找回密码(邮件）
    /**
     * Contains a %d placeholder, so it must be filled with a number via String.format before use;
     * sending it unformatted passes the literal "%d".
     */
    static final String URL_CHECK_UNAME = "/auth?t=exists_uid&uid=%d";// 检测用户名是否存在
    static final String URL_SEND_SMS = "/auth?t=send_sms4update_password";// 请求手机验证码
    static final String URL_UPDATE_PWD_BY_MOBILE = "/auth?t=update_password_bymobile";// 找回密码(手机）

    /**
     * Station lookups share the /station resource; list, about, detail, comment and map views are
     * chosen by "t".
     */
    static final String URL_STATION_LIST = "/station?t=get4list";// 根据关键字查找
    static final String URL_GET_VERSION = "/app/version?t=android";// 版本号检测
    static final String URL_STATION_ABOUT = "/station?t=get_about";// 充电站相关
    static final String URL_STATION_DETAIL = "/station?t=get_detail";// 获取充电站详细说明
    static final String URL_GET_CHARGE_ITEMS = "/pile?t=get";// 充电柱状态
    static final String URL_AD = "/more?t=get_adverts";// 广告
    static final String URL_GET_STATION_CMT = "/station?t=get_comment";// 充电站评论
    static final String URL_ADD_CMT = "/order?t=comment";// 提交订单评论
    static final String URL_APPEND_CMT = "/order?t=append_comment";// 追评
    static final String URL_STATION_MAP = "/station?t=get4map";// 充电站地图
    static final String URL_SEND_FEEDBACK = "/more?t=feedback";// 发送反馈信息

    /**
     * Returns the full city list from the /area resource.
     */
    static final String URL_GET_CITYS = "/area?t=get_city_all";

    /**
     * Same "t" value as URL_GET_USERINFO but on /auth instead of /vip, so the two reach different
     * endpoints.
     */
    static final String URL_GET_INFO = "/auth?t=get_myinfo"; //个人信息
    static final String URL_GET_USERINFO = "/vip?t=get_myinfo"; //获取用户信息
    static final String URL_UPDATE_USERINFO = "/vip?t=update_myinfo"; // 更新用户信息
    static final String URL_UPDATE_HEADPIC = "/vip?t=upload_head"; //更新头像

    static final String URL_UPDATE_PWD = "/vip?t=update_password"; //修改密码
    static final String URL_GET_REMAIN = "/vip?t=get_remain";    //用户余额

    static final String URL_UPDATE_PAYPWD = "/vip?t=update_paypassword"; //修改支付密码
    static final String URL_GET_CODE_PAYPWD = "/vip?t=get_sms4paypassword"; //获取修改密码---验证码


    static final String URL_GET_CODE_TO_MOBILE = "/vip?t=get_sms4update_mobile";// 请求手机验证码
    static final String URL_UPDATE_MOBILE = "/vip?t=update_mobile";// 修改手机号码
    static final String URL_GET_STATUS = "/vip?t=get_mobile_bind";// 获取手机状态信息
    static final String URL_GET_MY_CMT = "/vip?t=get_comment";// 我的评论
    //充值
    static final String URL_GET_RECHARGE = "/pay?t=get_recharge";// 我的充值明细

    //支付
    static final String URL_ADD_MONEY_CHARGE = "/pay?t=recharge";// 充值
    /**
     * Account overview is served by the /pay resource alongside the recharge operations.
     */
    static final String URL_GET_ACCOUNT = "/pay?t=get_accounting";// 帐目总览
    /**
     * Resolves to exactly the same path as URL_GET_RECHARGE, so both constants hit one endpoint.
     */
    static final String URL_GET_MONEY_CHARGE_RECORD = "/pay?t=get_recharge";// 获取银行卡充值记录
    //充值订单
    static final String URL_ORDER = "/charge?t=add_order";
    /**
     * get_order_detail and the detailEx variant below are separate operations on /order.
     */
    static final String URL_ORDER_DETAIL = "/order?t=get_order_detail";//订单详情
    static final String URL_GET_ORDER_DETAIL = "/order?t=get_order_detailEx";//订单详情，详细
    /**
     * Current, history and completed order lists each come in a get/delete pair on /order.
     */
    static final String URL_GET_CHARGE_LIST = "/order?t=get_ordering";//当前订单列表
    static final String URL_DEL_CHARGE_LIST = "/order?t=delete_ordering";//删除当前订单
    static final String URL_GET_PRE_SAN_LIST = "/order?t=get_his_order";//历史订单
    static final String URL_DEL_PRE_SAN_LIST = "/order?t=delete_his_order";//删除历史订单
    static final String URL_GET_NEAR_SAN_LIST = "/order?t=get_order";//已完成订单
    static final String URL_DEL_NEAR_SAN_LIST = "/order?t=delete_order";//删除已完成订单
    /**
     * Stopping a charge and converting energy to money use /charge, while pile status and
     * lookup-by-number use /pile.
     */
    static final String URL_STOP_CHARGE = "/charge?t=stop_order";//结束充电
    static final String URL_VALUETO_MONEY = "/charge?t=value2money";//电量换算成货币
    static final String URL_GET_CHARGE_STATUS = "/pile?t=get_status";//电桩动态获取充电桩状态
    static final String URL_GET_CHARGE_SIGLE = "/order?t=get_ordering_status";//获取当前订单状态
    static final String URL_GET_CHARGE_ITEM_BY_NUM = "/pile?t=get4charge";//实现自动充电，根据编号充电

    //银行卡
    static final String URL_GET_BANK_FOR_CODE = "/bank?t=send_sms4change";    //通过发送验证码修改密码
    /**
     * Although grouped with the bank paths, the security-item check lives under /vip.
     */
    static final String URL_CHECK_SECURITY = "/vip?t=get_security_items";    //安全中心检测
    /**
     * Bank-card list, fetch, save, fetch-by-id, update and delete all share /bank.
     */
    static final String URL_GET_BANk_ITEMS = "/bank?t=get_items"; // 银行列表
    static final String URL_GET_BANk_GET = "/bank?t=get";// 我的银行卡
    static final String URL_GET_BANk_ADD = "/bank?t=save"; //添加银行卡
    static final String URL_GET_BANk_BYID = "/bank?t=get_byid";   // 获取当前银行卡详细信息
    static final String URL_GET_BANk_UPDATE = "/bank?t=update";  //更新银行卡
    static final String URL_BANk_DELETE = "/bank?t=delete"; //删除银行卡号

    //提现相关
    static final String URL_GET_CASH = "/withdraw?t=get_history"; //提现记录
    /**
     * In-progress withdrawals, adding and deleting a withdrawal share /withdraw with the history
     * query above.
     */
    static final String URL_GET_CASHING = "/withdraw?t=get_doing";// 提现中记录
    static final String URL_ADD_CASHING = "/withdraw?t=add"; //提现
    static final String URL_DELETE_CASHING = "/withdraw?t=delete";//删除提现

    //添加收藏夹
    static final String URL_FAVORITE_ADD = "/favorites?t=add";//添加收藏
    /**
     * Favorites support only add, delete and get.
     */
    static final String URL_FAVORITE_DEL = "/favorites?t=delete";//删除收藏
    static final String URL_FAVORITE_GET = "/favorites?t=get";//获得收藏

    //添加标记
    static final String URL_ADD_MARK = "/station?t=add_marker"; //添加标记
    /**
     * Map markers are stored under /station, with separate update and get operations next to add.
     */
    static final String URL_EDIT_MARK = "/station?t=update_marker";//更新标记
    static final String URL_GET_MARK = "/station?t=get_marker";//获取标记

}
