/*
 * Charging-status holder; fpro defaults to the text "0%" rather than a number, and sta_status
 * starts at 1.
 */
package cn.pelledor.entry;

/**
 * 充电状态信息
 * ClassName:ChargeStatusInfo
 */
public class ChargeStatusInfo {
    public String ford_id;
    public String fsta_no;
    public double fprice = 0;
    public double fchg_amount;
    public double ford_amount;
    public double ford_kw = 0;
    public double fchg_kw = 0;
    public int sta_status = 1;
    public String fsta_name;
    public String fstatus_desc; //充电状态
    public String sta_order_date; // 下单时间
    public String sta_logo = "";
    public String fpro = "0%";

}
