/*
 * WeChat Pay parameter holder whose seven public string fields all start null.
 */
package cn.pelledor.entry;

/**
 * 微信支付对象
 * ClassName:WxPayInfo
 */
public class WxPayInfo {
    public String appId;
    public String partnerid;
    public String prepayid;
    public String clientpackage;
    public String timestamp;
    public String noncestr;
    public String sign;
}
