/*
 * Parses the AliPay result string into its resultStatus and memo parts, each cut from its braces.
 * It then maps known status codes to fixed texts and falls back to the memo. A null raw string
 * leaves both fields at "".
 */
package cn.pelledor.ui.my;

/**
 * Reads the string AliPay.pay returns: resultStatus={9000};memo={...};result={...}.
 */
public class Result {

    private String status = "";
    private String memo = "";

    public Result(String rawResult) {
        if (rawResult != null) {
            status = getValue(rawResult, "resultStatus");
            memo = getValue(rawResult, "memo");
        }
    }

    /**
     * The code inside resultStatus's braces, e.g. "9000"; "" when absent.
     */
    public String getStatus() {
        return status;
    }

    public String getStatusText() {
        if ("9000".equals(status)) {
            return "支付成功";
        } else if ("8000".equals(status)) {
            return "正在处理中";
        } else if ("4000".equals(status)) {
            return "订单支付失败";
        } else if ("6001".equals(status)) {
            return "用户中途取消";
        } else if ("6002".equals(status)) {
            return "网络连接出错";
        }
        // Unknown codes show the memo if it has text, otherwise a generic failure text.
        return memo.length() > 0 ? memo : "支付失败";
    }

    private static String getValue(String raw, String key) {
        String prefix = key + "={";
        // Finds the first "key={"; e.g. "resultStatus={9000};memo={}" gives start 0 and then 14
        // after the prefix.
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = raw.indexOf("}", start);
        // Continuing that example, end is 18 and the value is "9000"; without a closing brace the
        // rest of the string is taken.
        return end < 0 ? raw.substring(start) : raw.substring(start, end);
    }
}
