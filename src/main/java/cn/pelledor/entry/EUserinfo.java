/*
 * User profile holder; token defaults to empty and level to 车夫, and EUserInfoDB persists only
 * nick, uname, token, level and head.
 */
package cn.pelledor.entry;

/**
 * <p>
 * ClassName:EUserinfo
 */
public class EUserinfo {

    public String nick;
    public String uname;
    public String token = "";
    public String level = "车夫";

    public double money = 0;//余额
    public String account = "";
    public String mobile = "";
    public String idCard = "";
    public int sex = 0; // 0 保密 1男 2女
    public String birth = "";
    public String realName = "";

    public String head;

    /**
     * 0 gives 保密 and 1 gives 男; any other value, including 2 or out-of-range numbers, gives 女.
     */
    public String getSex() {
        return sex == 0 ? "保密" : (sex == 1 ? "男" : "女");
    }
}
