/*
 * News item; pid and type default to zero, and every string starts null.
 */
package cn.pelledor.entry;

/**
 * 咨询信息
 * ClassName:NewsInfo
 */
public class NewsInfo {
    public long pid = 0;
    public int type = 0;
    public String path;
    public String title;
    public String desc;
    public String info;
    public String url;


}
