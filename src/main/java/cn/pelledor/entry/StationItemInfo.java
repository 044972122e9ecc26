/*
 * Serializable charging-pile record, held by StationInfo.pileItem; number defaults to empty and
 * type to zero.
 */
package cn.pelledor.entry;

import java.io.Serializable;

/**
 * 桩信息
 * ClassName:StationItemInfo
 */
public class StationItemInfo implements Serializable{
    public long itemId;
    public String number = "";
    public String no;
    public int status;
    public int type = 0;
}
