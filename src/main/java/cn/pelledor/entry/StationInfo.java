/*
 * Serializable charging-station record that carries its comments and a pile item. getType maps
 * ftype to a label and stores it in ftypeStr. getTime1 and getTime2 format four-character times as
 * HH:mm and return "" for anything else.
 */
package cn.pelledor.entry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 站点信息
 * ClassName:StationInfo
 */
public class StationInfo implements Serializable {

    /**
     * A fixed UID keeps earlier serialized forms readable after compatible field changes, instead
     * of failing with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    public long fid = 0;
    // 电站名称
    public String station_name;
    public String fname;
    // 电站地址
    public String faddr;
    // 站点类型
    public int ftype;
    public String ftypeStr;
    public int fpile_type;
    // 距离
    public double fdist;
    public String fpile_logo;
    // 空闲桩
    public int ffree;
    // 总桩
    public int ftotal;
    public int fcomments;
    public String fphone;
    // 费用
    public String fprice;
    //discount price
    public String fdis_price;
    public double fmap_lat;
    public double fmap_lng;
    public double remain = 0;
    /**
     * The whole object serializes only because ArrayList, CommentInfo and StationItemInfo are all
     * Serializable.
     */
    public ArrayList<CommentInfo> commentInfos;
    public int Ffavorites = 0;
    public StationItemInfo pileItem;
    // 优惠时间
    public String time1;
    public String time2;
    //站点简介
    public String about = "";


    /**
     * Overwrites ftypeStr on every call, so a value set there directly is replaced. 0 gives a
     * prompt label, 1 fast, 2 slow and 3 both; 4 and any other value give the unsupported label.
     */
    public String getType() {
        switch (ftype) {
            case 0:
                ftypeStr = "请选择桩类型";
                break;
            case 1:
                ftypeStr = "支持快充";
                break;
            case 2:
                ftypeStr = "支持慢充";
                break;
            case 3:
                ftypeStr = "支持快充和慢充";
                break;
            case 4:
                ftypeStr = "暂无支持";
                break;
            default:
                ftypeStr = "暂无支持";
                break;
        }
        return ftypeStr;
    }


    public String getTime1() {
        if (time1 != null) {
            // Only exactly four characters are formatted: "2230" becomes "22:30", while "930" or
            // null gives "".
            if (time1.length() == 4) {
                return time1.substring(0, 2) + ":"
                        + time1.substring(2, 4);
            }
        }
        return "";
    }

    public String getTime2() {
        if (time2 != null) {
            if (time2.length() == 4) {
                return time2.substring(0, 2) + ":"
                        + time2.substring(2, 4);
            }
        }
        return "";
    }

}
