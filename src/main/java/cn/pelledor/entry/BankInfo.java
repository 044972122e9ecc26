/*
 * Bank record; bankName and idCard default to empty, while account, uname, mobile and
 * userBankIdStr start null.
 */
package cn.pelledor.entry;

public class BankInfo {
    public long fid = 0;
    public int bankId = 0;
    public String bankName = "";
    public String account;
    public String uname;
    public String mobile;
    public String idCard = "";
    public int vip = 0;
    // account
    public int accountId;
    public String userBankIdStr;
}
