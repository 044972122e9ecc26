package cn.pelledor.entry;

/**
 * 评论信息
 * ClassName:CommentInfo
 */
public class CommentInfo {
    /**
     * ordId, content, date and appendStr start null; display strings default to "".
     */
    public long cid;
    public String ordId;
    public String content;
    public String date;
    public String staName = "";
    public String uName = "";
    public String uHeader = "";
    public String appendTime = "";
    public String appendStr;
    public String ulogo = "";
}
