/*
 * Order record with time, amount, status, payment and discount fields. getTime1 and getTime2 turn
 * the four-digit discount times into HH:mm text.
 */
package cn.pelledor.entry;

/**
 * 订单信息
 * ClassName:OrderInfo
 */
public class OrderInfo {
    public long Ford_id = 0;
    public String Fsta_name;
    public String Fstatus = "";
    //1下单时间 2开始充电时间 3结束充电时间
    public String Ford_time;
    public String Fbegin_time;
    public String Fend_time;
    public float Ford_amount = 0;
    public float Fchg_amount = 0;
    public float Fchg_kw = 0;
    public float Ford_kw = 0;
    //桩号
    public String Fpile_no;
    public long staId = 0;
    public int Fchg_status;
    public String Fpay_amount;
    public int Frefund_status;
    public String Frefund_amount;
    public int Fpay_status;
    public String Fpay_remain;
    public String Fpay_type;
    public int Fform = 1;
    public int is_favorites = 0;

    public String Fprice;

    public String Fdisc_price;
    public String Fvalue;
    public int Fvalue_type;
    public String Fdisc_time1;
    public String Fdisc_time2;
    //加图片
    public String Flogo_url_app;
    public String Fcomment;
    public int Fis_comment;

    /**
     * Needs at least four characters in the form HHmm, for example "0830" becomes "08:30"; null
     * throws NullPointerException and a shorter string throws StringIndexOutOfBoundsException.
     */
    public String getTime1() {

        return Fdisc_time1.substring(0, 2) + ":"
                + Fdisc_time1.substring(2, 4);
    }

    /**
     * Follows the same rule as getTime1 but for Fdisc_time2: "2200" becomes "22:00".
     */
    public String getTime2() {

        return Fdisc_time2.substring(0, 2) + ":"
                + Fdisc_time2.substring(2, 4);
    }

}
