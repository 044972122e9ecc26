/*
 * Top-up record; numeric fields default to zero and status to empty.
 */
package cn.pelledor.entry;

/**
 * 充值记录
 * ClassName:PayRecordInfo
 */
public class PayRecordInfo {
    public int fid = 0;
    public double amount = 0.00;
    public String type;
    public String date;
    public long pay_no = 0;
    public String status = "";
}
