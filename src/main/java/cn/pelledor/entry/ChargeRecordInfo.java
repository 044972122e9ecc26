/*
 * Charge record; famount defaults to zero, and every string starts null.
 */
package cn.pelledor.entry;

public class ChargeRecordInfo {
    public String fpayNo;
    public String ftypeName;
    public String fstatusName;
    public String fcreateTime;
    public long frechId;
    public float famount = 0;
}
