/*
 * Serializable comment record with no declared serialVersionUID, so the runtime computes one from
 * the class shape and any field change alters it.
 */
package cn.pelledor.entry;

import java.io.Serializable;

/**
 * 评论信息
 * ClassName:CommentInfo
 */
public class CommentInfo implements Serializable {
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
