/*
 * Cash record that nests a BankInfo; ordId defaults to "0", three strings to empty, and hisDate,
 * date, msg and info start null.
 */
package cn.pelledor.entry;

public class CashInfo {
    public String hisDate;
    public String ordId = "0";
    public String Fwd_id = "";
    public int Fstatus = 0;
    public String FstatusName = "";
    public double Famount = 0;
    public String Fremark_swt = "";
    public String date;
    public String msg;
    public BankInfo info;

}
