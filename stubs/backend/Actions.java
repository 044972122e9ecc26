// Stands in for the server's business logic: one method per action that WTHttpManager sends
// (path + t=), each computing its reply from the request and the Store, in the shapes the client's
// parsers read (errId/errMsg envelope, payload keys at top level). Also serves the image, avatar and
// APK files that replies link to and the pages the app's WebActivity opens, takes Alipay's payment
// notifications, and implements the test hooks.
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Store.Card;
import backend.Store.City;
import backend.Store.Comment;
import backend.Store.Order;
import backend.Store.Pile;
import backend.Store.Station;
import backend.Store.User;
import backend.Store.Withdraw;

final class Actions implements Backend.Hooks {
    interface Act { void run(Req r, JSONObject reply) throws Exception; }

    final Store store;
    private final Path img;
    private final Map<String, Act> routes = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    Actions(Store store, Path img) {
        this.store = store;
        this.img = img;
        on("/auth", "sign_in", false, this::signIn);
        on("/auth", "sign_in_token", false, this::signInToken);
        on("/auth", "sign_up", false, this::signUp);
        on("/auth", "sign_out", false, this::signOut);
        on("/auth", "send_sms4update_password", false, this::smsForPassword);
        on("/auth", "update_password_bymobile", false, this::passwordByMobile);
        on("/vip", "get_myinfo", true, (r, o) -> o.put("data", store.userData(r.user, r.token)));
        on("/vip", "update_myinfo", true, this::updateMyInfo);
        on("/vip", "update_password", true, this::updatePassword);
        on("/vip", "upload_head", true, this::uploadHead);
        on("/vip", "get_remain", true, (r, o) -> o.put("remain", r.user.balance));
        on("/vip", "get_mobile_bind", true, this::mobileBind);
        on("/vip", "get_sms4update_mobile", true, this::smsForMobile);
        on("/vip", "update_mobile", true, this::updateMobile);
        on("/vip", "get_sms4paypassword", true, this::smsForPayPassword);
        on("/vip", "update_paypassword", true, this::updatePayPassword);
        on("/vip", "get_security_items", true, (r, o) -> o.put("data", new JSONObject()
                .put("mobile_bind", r.user.mobile().isEmpty() ? 0 : 1).put("paypassword", r.user.payPwd.isEmpty() ? 0 : 1)));
        on("/vip", "get_comment", true, this::myComments);
        on("/pay", "recharge", true, this::recharge);
        on("/pay", "alipay_notify", false, this::alipayNotify);
        on("/pay", "get_recharge", true, (r, o) -> o.put("recharge", new JSONArray(page(r.user.recharges, r.body))));
        on("/pay", "get_accounting", true, (r, o) -> o.put("account", new JSONArray(page(r.user.ledger, r.body))));
        on("/area", "get_city_all", false, this::cities);
        on("/station", "get4list", false, this::stationList);
        on("/station", "get4map", false, this::stationMap);
        on("/station", "get_detail", false, this::stationDetail);
        on("/station", "get_comment", false, this::stationComments);
        on("/station", "get_marker", false, this::getMarker);
        on("/station", "add_marker", true, (r, o) -> saveMarker(r, null));
        on("/station", "update_marker", true, (r, o) -> saveMarker(r, station(r.body.optLong("staId"))));
        on("/pile", "get", false, this::piles);
        on("/pile", "get4charge", true, this::pileForCharge);
        on("/pile", "get_status", false, this::pileStatus);
        on("/charge", "value2money", false, this::valueToMoney);
        on("/charge", "add_order", true, this::addOrder);
        on("/charge", "stop_order", true, this::stopOrder);
        on("/order", "get_ordering", true, (r, o) -> o.put("order", rows(current(r.user))));
        on("/order", "get_ordering_status", true, this::orderingStatus);
        on("/order", "get_order", true, (r, o) -> o.put("order", rows(page(finished(r.user, false), r.body))));
        on("/order", "get_his_order", true, (r, o) -> o.put("order", rows(page(finished(r.user, true), r.body))));
        on("/order", "delete_ordering", true, this::deleteOrdering);
        on("/order", "delete_order", true, (r, o) -> ended(order(r)).hideNear = true);
        on("/order", "delete_his_order", true, (r, o) -> ended(order(r)).hideHis = true);
        on("/order", "get_order_detail", true, this::orderDetail);
        on("/order", "get_order_detailEx", true, (r, o) -> { Order d = order(r); o.put("order", store.orderDetail(d, isCurrent(d) ? 1 : 2)); });
        on("/order", "comment", true, this::comment);
        on("/favorites", "get", true, this::favourites);
        on("/favorites", "add", true, (r, o) -> r.user.favs.add(station(r.body.optLong("staId")).id));
        on("/favorites", "delete", true, (r, o) -> r.user.favs.remove(r.body.optLong("staId")));
        on("/bank", "get_items", false, this::banks);
        on("/bank", "get", true, this::myCard);
        on("/bank", "save", true, this::saveCard);
        on("/bank", "delete", true, this::deleteCard);
        on("/bank", "send_sms4change", true, (r, o) -> sendSms(boundMobile(r.user), "bank"));
        on("/withdraw", "add", true, this::withdraw);
        on("/withdraw", "get_doing", true, (r, o) -> o.put("withdraw", withdrawals(r, true)));
        on("/withdraw", "get_history", true, (r, o) -> o.put("withdraw", withdrawals(r, false)));
        on("/withdraw", "delete", true, this::deleteWithdrawal);
        on("/more", "feedback", false, this::feedback);
        on("/more", "get_adverts", false, this::adverts);
        on("/app/version", "android", false, this::version);
    }

    private void on(String path, String t, boolean login, Act a) {
        routes.put(path + "?" + t, !login ? a : (r, o) -> {
            if (r.user == null) throw new Fail(-2, "登录已失效，请重新登录");
            a.run(r, o);
        });
    }

    Act route(String path, String t) { return routes.get(path + "?" + t); }

    static Fail fail(String msg) { return new Fail(1, msg); }

    static <T> List<T> page(List<T> all, JSONObject b) {
        int size = b.optInt("pageSize", 15), index = Math.max(1, b.optInt("pageIndex", 1));
        if (size <= 0) size = 15;
        int from = (index - 1) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- /auth ------------------------------------------------------------------------------

    private String newToken(User u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        store.tokens.put(s.toString(), u);
        return s.toString();
    }

    private void signIn(Req r, JSONObject o) throws Exception {
        User u = store.userByLogin(r.body.optString("uid").trim());
        if (u == null || !u.pwd.equals(r.body.optString("pwd"))) throw fail("用户名或密码错误");
        o.put("data", store.userData(u, newToken(u)));
    }

    private void signInToken(Req r, JSONObject o) throws Exception {
        String token = r.body.optString("token");
        User u = store.tokens.get(token);
        if (u == null) throw new Fail(-2, "登录已失效，请重新登录");
        o.put("data", store.userData(u, token));
    }

    private void signUp(Req r, JSONObject o) throws Exception {
        String uid = r.body.optString("uid").trim(), pwd = r.body.optString("pwd"), nick = r.body.optString("nick").trim();
        if (uid.length() < 6 || uid.length() > 32) throw fail("用户名长度应为6-32位");
        if (pwd.length() < 6) throw fail("密码长度不能少于6位");
        if (nick.isEmpty()) throw fail("请填写昵称");
        if (store.userByLogin(uid) != null) throw fail("该用户名已被注册");
        User u = store.newUser(uid, pwd, nick);
        Backend.log("new user " + uid);
        o.put("data", store.userData(u, newToken(u)));
    }

    private void signOut(Req r, JSONObject o) {
        store.tokens.remove(r.body.optString("token", r.token == null ? "" : r.token));
    }

    private void sendSms(String phone, String purpose) {
        String code = String.valueOf(100000 + rnd.nextInt(900000));
        store.sms.put(phone + "|" + purpose, new String[] {code, String.valueOf(Store.now())});
        store.lastSms.put(phone, code);
        Backend.log("SMS to " + phone + ": 验证码 " + code + " (" + purpose + ")");
    }

    /** A code is good once, for the phone and purpose it was sent for, within ten minutes. */
    private void checkCode(String phone, String purpose, String code) {
        String[] sent = store.sms.get(phone + "|" + purpose);
        if (sent == null || Store.now() - Long.parseLong(sent[1]) > Store.SMS_TTL) throw fail("验证码已失效，请重新获取");
        boolean same;
        try { same = Long.parseLong(code.trim()) == Long.parseLong(sent[0]); } catch (NumberFormatException e) { same = false; }
        if (!same) throw fail("验证码错误");
        store.sms.remove(phone + "|" + purpose);
    }

    private User userWithMobile(JSONObject b) {
        User u = store.userByLogin(b.optString("uid").trim());
        if (u == null) throw fail("用户不存在");
        if (u.mobile().isEmpty() || !u.mobile().equals(b.optString("mobile").trim())) throw fail("手机号码与账户绑定的号码不一致");
        return u;
    }

    private void smsForPassword(Req r, JSONObject o) { sendSms(userWithMobile(r.body).mobile(), "password"); }

    private void passwordByMobile(Req r, JSONObject o) {
        User u = userWithMobile(r.body);
        String pwd = r.body.optString("pwd");
        if (pwd.length() < 6) throw fail("密码长度不能少于6位");
        checkCode(u.mobile(), "password", r.body.optString("code"));
        u.pwd = pwd;
    }

    // ---- /vip -------------------------------------------------------------------------------

    private void updateMyInfo(Req r, JSONObject o) throws Exception {
        JSONObject b = r.body;
        String nick = b.optString("nick").trim(), idcard = b.optString("idcard").trim();
        if (nick.isEmpty()) throw fail("昵称不能为空");
        if (!idcard.isEmpty() && !idcard.matches("\\d{15}|\\d{17}[\\dXx]")) throw fail("身份证号码格式不正确");
        User u = r.user;
        u.nick = nick;
        u.sex = Math.max(0, Math.min(2, b.optInt("sex")));
        u.name = b.optString("name").trim();
        u.idcard = idcard;
        u.birth = b.optString("birthDate").trim();   // the client sends birthDate and reads birth_date
        o.put("data", store.userData(u, r.token));
    }

    private void checkLoginPwd(User u, String pwd) { if (!u.pwd.equals(pwd)) throw fail("登录密码错误"); }

    private void updatePassword(Req r, JSONObject o) {
        if (!r.user.pwd.equals(r.body.optString("oldPwd"))) throw fail("原密码错误");
        String pwd = r.body.optString("newPwd");
        if (pwd.length() < 6) throw fail("新密码长度不能少于6位");
        r.user.pwd = pwd;
    }

    private void uploadHead(Req r, JSONObject o) {
        byte[] file = part(r.contentType, r.raw, "tfile");
        if (file == null || file.length == 0) throw fail("没有收到头像文件");
        User u = r.user;
        u.headBytes = file;
        u.headVer++;
        u.head = Store.FILES + "/head/" + u.id + "_" + u.headVer + ".jpg";
        Backend.log("avatar of " + u.uid + ": " + file.length + " bytes at " + u.head);
    }

    /** The bytes of the multipart part with this name, or null. */
    static byte[] part(String contentType, byte[] body, String name) {
        int i = contentType.indexOf("boundary=");
        if (i < 0) return null;
        String boundary = contentType.substring(i + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delim, 0);
        while (at >= 0) {
            int start = at + delim.length, headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
            if (next < 0) return null;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            if (head.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(data, headEnd + 4, next);
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    private void mobileBind(Req r, JSONObject o) throws Exception {
        User u = r.user;
        String mobile = u.mobile();
        o.put("data", new JSONObject().put("mobile", mobile).put("new_mobile", u.newMobile)
                .put("enabled_time", u.newMobile.isEmpty() ? "" : Store.time(u.newMobileAt, true)));
    }

    private void smsForMobile(Req r, JSONObject o) {
        User u = r.user;
        String m = r.body.optString("mobile").trim();
        checkLoginPwd(u, r.body.optString("pwd"));
        if (!m.matches("1\\d{10}")) throw fail("手机号码格式不正确");
        if (m.equals(u.mobile()) || m.equals(u.newMobile)) throw fail("该号码已绑定当前账户");
        for (User x : store.users) if (x != u && (m.equals(x.mobile()) || m.equals(x.newMobile))) throw fail("该号码已被其他账户绑定");
        sendSms(m, "bind");
    }

    /** A first number binds at once; a new number replaces the bound one after a day. */
    private void updateMobile(Req r, JSONObject o) {
        User u = r.user;
        String m = r.body.optString("mobile").trim();
        checkLoginPwd(u, r.body.optString("pwd"));
        checkCode(m, "bind", r.body.optString("code"));
        if (u.mobile().isEmpty()) u.mobile = m;
        else { u.newMobile = m; u.newMobileAt = Store.now() + Store.REBIND_DELAY; }
    }

    private String boundMobile(User u) {
        if (u.mobile().isEmpty()) throw fail("请先绑定手机号码");
        return u.mobile();
    }

    private void smsForPayPassword(Req r, JSONObject o) {
        checkLoginPwd(r.user, r.body.optString("pwd"));
        sendSms(boundMobile(r.user), "paypassword");
    }

    private void updatePayPassword(Req r, JSONObject o) {
        User u = r.user;
        checkLoginPwd(u, r.body.optString("lpwd"));
        String pay = r.body.optString("pwd");
        if (pay.length() < 6) throw fail("支付密码长度不能少于6位");
        checkCode(boundMobile(u), "paypassword", r.body.optString("code"));
        u.payPwd = pay;
    }

    private void checkPayPwd(User u, String pwd) {
        if (u.payPwd.isEmpty()) throw fail("请先设置支付密码");
        if (!u.payPwd.equals(pwd)) throw fail("支付密码错误");
    }

    private List<Comment> newestFirst(List<Comment> cs) {
        List<Comment> l = new ArrayList<>(cs);
        l.sort(Comparator.comparingLong((Comment c) -> c.at).reversed());
        return l;
    }

    private JSONArray comments(List<Comment> cs) throws Exception {
        JSONArray a = new JSONArray();
        for (Comment c : cs) a.put(store.commentJson(c));
        return a;
    }

    private void myComments(Req r, JSONObject o) throws Exception {
        List<Comment> mine = new ArrayList<>();
        for (Station s : store.stations.values()) for (Comment c : s.comments) if (c.user == r.user) mine.add(c);
        o.put("comment", comments(page(newestFirst(mine), r.body)));
    }

    // ---- /pay -------------------------------------------------------------------------------

    /** Where Alipay's server tells the merchant's server of a payment: the alipay_notify action. */
    private static final String ALIPAY_NOTIFY = "http://api.service.example/pay?t=alipay_notify";

    /** The order string / parameters that the Alipay, WeChat or UnionPay SDK would be given. */
    private String payParams(String channel, long id, double amount, String subject) throws Exception {
        String fee = String.format(Locale.ROOT, "%.2f", amount);
        if (channel.equals("alipay")) {
            String s = "partner=\"2088000000000000\"&seller_id=\"pay@powerhub.example\"&out_trade_no=\"" + id
                    + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + fee
                    + "\"&notify_url=\"" + URLEncoder.encode(ALIPAY_NOTIFY, StandardCharsets.UTF_8)
                    + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"15m\"";
            // The sign here is a plain hex SHA-1 digest of the unsigned order string, computed
            // without any key. In Alipay, a sign with sign_type RSA is a base64 RSA signature of
            // that string, made with the merchant's private key. Example: this gives 40 hex
            // characters where Alipay expects a signature.
            return s + "&sign=\"" + sha1(s) + "\"&sign_type=\"RSA\"";
        }
        if (channel.equals("wechat")) {
            JSONObject w = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("noncestr", Long.toHexString(rnd.nextLong()))
                    .put("package", "Sign=WXPay").put("partnerid", "1900000109").put("prepayid", "wx" + id)
                    .put("timestamp", String.valueOf(Store.now() / 1000));
            // The sign here is SHA-1 over this JSON text, upper-cased and computed without any
            // key, and the prepayid is simply "wx" plus the local id. In WeChat Pay, the prepayid
            // is issued by WeChat's unified order API, and the APP sign is taken over the sorted
            // key=value pairs with the merchant's API key appended.
            return w.put("sign", sha1(w.toString()).toUpperCase(Locale.ROOT)).toString();
        }
        // The tn is built locally from the id and the amount in cents, zero-padded to ten digits.
        // For example, id 57 and ¥12.50 give "tn=570000001250". In UnionPay, the tn that the SDK
        // is given is issued by UnionPay's server.
        return "tn=" + id + String.format(Locale.ROOT, "%010d", Math.round(amount * 100));
    }

    private static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    private void recharge(Req r, JSONObject o) throws Exception {
        int type = r.body.optInt("type");
        double money = r.body.optDouble("money", 0);
        String[] names = {null, null, "支付宝", "微信", "银联"}, channels = {null, null, "alipay", "wechat", "unionpay"};
        if (type < 2 || type > 4) throw fail("不支持的支付方式");
        if (!(money > 0)) throw fail("充值金额必须大于0");
        money = Store.round2(money);
        long id = store.nextId(), now = Store.now();
        long payNo = Long.parseLong(Store.time(now, false).replaceAll("\\D", "")) * 10000 + id % 10000;
        r.user.recharges.add(0, new JSONObject().put("Frech_id", id).put("Fpay_no", payNo).put("Fcreate_time", Store.time(now, true))
                .put("Ftype_name", names[type]).put("Famount", money).put("Fstatus_name", "待支付"));
        o.put("data", new JSONObject().put("rech_id", String.valueOf(id)).put("param", payParams(channels[type], id, money, "余额充值")));
    }

    /**
     * Alipay's notification of a paid order string (form fields out_trade_no, total_fee,
     * trade_status): a top-up is credited to the balance, a charge order takes its balance part
     * and starts. A repeated notification changes nothing.
     */
    private void alipayNotify(Req r, JSONObject o) throws Exception {
        if (!"TRADE_SUCCESS".equals(r.body.optString("trade_status"))) throw fail("交易未成功");
        long id;
        try { id = Long.parseLong(r.body.optString("out_trade_no").trim()); } catch (NumberFormatException e) { id = -1; }
        double fee = r.body.optDouble("total_fee", -1);
        for (User u : store.users) {
            for (JSONObject rech : u.recharges) {
                if (rech.getLong("Frech_id") != id || !"支付宝".equals(rech.getString("Ftype_name"))) continue;
                if (!"待支付".equals(rech.getString("Fstatus_name"))) return;
                paidInFull(fee, rech.getDouble("Famount"));
                rech.put("Fstatus_name", "已支付");
                store.ledger(u, rech.getDouble("Famount"), "充值");
                Backend.log("recharge " + id + " paid by Alipay: ¥" + fee + " to " + u.uid);
                return;
            }
        }
        Order ord = store.orders.get(id);
        if (ord == null || ord.payType != 4) throw fail("订单不存在");
        if (ord.payStatus == 1) return;
        if (ord.status != Store.WAIT_PAY) throw fail("订单已取消");
        paidInFull(fee, ord.payAmount);
        if (Store.pileStatus(ord.pile) != 1) throw fail("该充电桩正在使用中");
        if (ord.user.balance < ord.payRemain) throw fail("余额不足");
        if (ord.payRemain > 0) store.ledger(ord.user, -ord.payRemain, "充电预扣");
        startCharging(ord, Store.now());
        Backend.log("order " + id + " paid by Alipay: ¥" + fee + ", charging");
    }

    private static void paidInFull(double fee, double amount) {
        if (!(Math.abs(fee - amount) < 0.005)) throw fail("支付金额与订单不符");
    }

    // ---- /area, /station ----------------------------------------------------------------------

    private void cities(Req r, JSONObject o) throws Exception {
        JSONArray a = new JSONArray();
        for (City c : store.cities)
            a.put(new JSONObject().put("Farea_id", c.id).put("Farea_name", c.name).put("Farea_name_en", c.pinyin)
                    .put("Fsort", c.pinyin.substring(0, 1).toUpperCase(Locale.ROOT)).put("Fhot", c.hot).put("Fname_en_short", c.shortPy));
        o.put("city", a);
    }

    private Station station(long id) {
        Station s = store.stations.get(id);
        if (s == null) throw fail("充电站不存在");
        return s;
    }

    /**
     * Stations matching the list/map filters: the city (by id, else by name or pinyin; none known
     * = all cities), the keyword (name or address), the type set ("1", "1|3", "2"; "" = all) and
     * the distance in metres from lat/lng (0 or no position = no limit), in the asked order:
     * sort 2 = price (unknown last), 3 = most free piles, otherwise nearest first.
     */
    private List<Station> matching(JSONObject b) {
        int cityId = b.optInt("cityId");
        City city = cityId > 0 ? store.city(cityId) : store.cityByName(b.optString("cityName").replace("市", "").trim());
        if (city == null && cityId <= 0) city = store.cityByName(b.optString("cityName_en").trim());
        boolean byCity = cityId > 0 || city != null;
        String key = b.optString("key").trim(), types = b.optString("staType").trim();
        Set<String> typeSet = new HashSet<>(Arrays.asList(types.split("\\|")));
        double lat = b.optDouble("lat", 0), lng = b.optDouble("lng", 0);
        boolean located = lat != 0 && lng != 0 && !Double.isNaN(lat) && !Double.isNaN(lng);
        int dist = b.optInt("dist");
        List<Station> l = new ArrayList<>();
        for (Station s : store.stations.values()) {
            if (byCity && (city == null || s.city != city.id)) continue;
            if (!key.isEmpty() && !s.name.contains(key) && !s.addr.contains(key)) continue;
            if (!types.isEmpty() && !typeSet.contains(String.valueOf(s.type))) continue;
            if (dist > 0 && located && Store.dist(lat, lng, s.lat, s.lng) > dist) continue;
            l.add(s);
        }
        int sort = b.optInt("sort", 1);
        if (sort == 2) l.sort(Comparator.comparingDouble((Station s) -> s.price < 0 ? Double.MAX_VALUE : s.price));
        else if (sort == 3) l.sort(Comparator.comparingInt((Station s) -> -Store.free(s)));
        else if (located) l.sort(Comparator.comparingDouble((Station s) -> Store.dist(lat, lng, s.lat, s.lng)));
        return l;
    }

    /** The rows of these stations, with their distance from the request's lat/lng (none: 0, 0). */
    private JSONArray stationRows(Req r, List<Station> l) throws Exception {
        JSONArray a = new JSONArray();
        double lat = r.body.optDouble("lat", 0), lng = r.body.optDouble("lng", 0);
        if (Double.isNaN(lat) || Double.isNaN(lng)) lat = lng = 0;
        for (Station s : l) a.put(store.stationRow(s, r.user, lat, lng));
        return a;
    }

    private JSONObject stationData(Req r, List<Station> l) throws Exception {
        return new JSONObject().put("station", stationRows(r, l));
    }

    private void stationList(Req r, JSONObject o) throws Exception { o.put("data", stationData(r, page(matching(r.body), r.body))); }

    private void stationMap(Req r, JSONObject o) throws Exception { o.put("data", stationData(r, matching(r.body))); }

    private void stationDetail(Req r, JSONObject o) throws Exception {
        Station s = station(r.body.optLong("staId"));
        List<Comment> cs = newestFirst(s.comments);
        o.put("station", store.stationDetail(s, r.user, 0, 0).put("comment", comments(cs.subList(0, Math.min(3, cs.size())))));
    }

    private void stationComments(Req r, JSONObject o) throws Exception {
        o.put("comment", comments(page(newestFirst(station(r.body.optLong("staId")).comments), r.body)));
    }

    private void getMarker(Req r, JSONObject o) throws Exception {
        Station s = station(r.body.optLong("staId"));
        o.put("station", new JSONObject().put("Fsta_id", s.id).put("Fsta_name", s.name).put("Fabout", s.about)
                .put("Ftel", s.tel).put("Fpile_type", s.pileType).put("Fpile_count", s.declaredPiles)
                .put("Fprice", Store.price(s.price)).put("Fmap_lng", s.lng).put("Fmap_lat", s.lat));
    }

    /** A user's marker is an unverified station (type 2); only unverified stations can be corrected. */
    private void saveMarker(Req r, Station s) {
        JSONObject b = r.body;
        String name = b.optString("staName").trim();
        double lat = b.optDouble("lat", 0), lng = b.optDouble("lng", 0);
        if (name.isEmpty()) throw fail("请填写站点名称");
        if (!(lat != 0 && lng != 0 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw fail("请在地图上选择站点位置");
        if (s != null && s.type != 2) throw fail("已认证的充电站不能修改");
        if (s == null) {
            s = new Station();
            s.id = store.nextId(); s.type = 2; s.logo = store.logo;
            store.stations.put(s.id, s);
        }
        double price;
        try { price = Double.parseDouble(b.optString("price").trim()); } catch (NumberFormatException e) { price = -1; }
        s.name = name; s.lat = lat; s.lng = lng; s.about = b.optString("about"); s.tel = b.optString("tel");
        s.declaredPiles = Math.max(0, b.optInt("pileCount")); s.pileType = Math.max(0, Math.min(3, b.optInt("pileType")));
        s.price = price < 0 ? -1 : Store.round2(price); s.city = store.nearestCity(lat, lng).id;
        Backend.log("marker " + s.id + " " + s.name + " saved by " + r.user.uid);
    }

    // ---- /pile, /charge ---------------------------------------------------------------------

    private Pile pile(long id) {
        Pile p = store.piles.get(id);
        if (p == null) throw fail("充电桩不存在");
        return p;
    }

    private void piles(Req r, JSONObject o) throws Exception {
        JSONArray a = new JSONArray();
        for (Pile p : page(station(r.body.optLong("staId")).piles, r.body)) a.put(store.pileJson(p));
        o.put("data", a);
    }

    private Pile payablePile(Pile p) {
        if (p.sta.type != 1 || Store.rateNow(p.sta) <= 0) throw fail("该充电站不支持在线支付，请在现场支付");
        return p;
    }

    private void pileForCharge(Req r, JSONObject o) throws Exception {
        String number = r.body.optString("pileNumber").trim();
        Pile found = null;
        for (Pile p : store.piles.values()) if (p.number.equalsIgnoreCase(number) || String.valueOf(p.id).equals(number)) found = p;
        if (found == null) throw fail("未找到该充电桩");
        Pile p = payablePile(found);
        o.put("data", new JSONObject().put("remain", r.user.balance)
                .put("pile", new JSONObject().put("Fpile_id", p.id).put("Fpile_no", p.no)
                        .put("Fpile_number", p.number).put("Fstatus", Store.pileStatus(p)))
                .put("sta", store.stationDetail(p.sta, r.user, 0, 0)));
    }

    /** 3 = gun connected, ready to order (the stand-in's free piles are always plugged in); 4 occupied; 10 fault. */
    private void pileStatus(Req r, JSONObject o) throws Exception {
        int s = Store.pileStatus(pile(r.body.optLong("pileId")));
        o.put("status", s == 1 ? 3 : s);
    }

    private int[] preset(JSONObject b) {
        int type = b.optInt("value_type"), value = b.optInt("value");
        if (type < 1 || type > 3 || value <= 0) throw fail("请选择或输入充电金额、电量或时间");
        return new int[] {type, value};
    }

    private void valueToMoney(Req r, JSONObject o) throws Exception {
        Pile p = payablePile(pile(r.body.optLong("pileId")));
        int[] v = preset(r.body);
        o.put("money", Store.money(p, v[0], v[1]));
    }

    /**
     * pay_type 2 (balance) checks the pay password and balance, takes the amount and starts the
     * session; 4 (Alipay) and 5 (WeChat) leave the order waiting for payment, with the SDK
     * parameters; 3 (group account) is refused: no account here has one.
     */
    private void addOrder(Req r, JSONObject o) throws Exception {
        JSONObject b = r.body;
        User u = r.user;
        Pile p = payablePile(pile(b.optLong("pileId")));
        int status = Store.pileStatus(p);
        if (status == 10) throw fail("该充电桩故障，请选择其他充电桩");
        if (status != 1) throw fail("该充电桩正在使用中");
        int[] v = preset(b);
        double amount = Store.money(p, v[0], v[1]);
        if (!(Math.abs(b.optDouble("ord_amount", 0) - amount) <= 0.01)) throw fail("订单金额已变化，请重新下单");
        double remain = b.optDouble("pay_remain", 0);
        if (Double.isNaN(remain)) remain = 0;
        remain = Store.round2(remain);
        Order ord = new Order();
        ord.id = store.nextId(); ord.user = u; ord.pile = p; ord.sta = p.sta; ord.createdAt = Store.now();
        ord.valueType = v[0]; ord.value = v[1]; ord.rate = Store.rateNow(p.sta); ord.ordAmount = amount;
        ord.payType = b.optInt("pay_type");
        switch (ord.payType) {
            case 2:
                checkPayPwd(u, b.optString("pay_password"));
                if (u.balance < amount) throw fail("余额不足");
                store.ledger(u, -amount, "充电预扣");
                ord.payRemain = amount;
                startCharging(ord, ord.createdAt);
                break;
            case 3:
                throw fail("您的账户未开通集团号支付");
            case 4:
            case 5:
                if (remain < 0 || remain > amount) throw fail("支付金额有误");
                if (remain > 0) {
                    checkPayPwd(u, b.optString("pay_password"));
                    if (u.balance < remain) throw fail("余额不足");
                }
                ord.payRemain = remain; ord.payAmount = Store.round2(amount - remain); ord.status = Store.WAIT_PAY;
                ord.payParams = payParams(ord.payType == 4 ? "alipay" : "wechat", ord.id, ord.payAmount, "充电订单");
                o.put("data", new JSONObject().put("payParams", ord.payParams));
                break;
            default:
                throw fail("不支持的支付方式");
        }
        store.orders.put(ord.id, ord);
        Backend.log("order " + ord.id + " by " + u.uid + " at pile " + p.number + ": ¥" + amount + " at ¥" + ord.rate
                + "/kWh, " + Store.statusText(ord));
    }

    private static void startCharging(Order o, long at) {
        o.payStatus = 1; o.status = Store.CHARGING; o.beginAt = at; o.pile.busy = o;
    }

    private Order order(Req r) {
        long id;
        try { id = Long.parseLong(r.body.optString("ordId").trim()); } catch (NumberFormatException e) { id = -1; }
        Order o = store.orders.get(id);
        if (o == null || o.user != r.user) throw fail("订单不存在");
        return o;
    }

    private void stopOrder(Req r, JSONObject reply) {
        Order o = order(r);
        if (o.status == Store.WAIT_PAY) throw fail("订单尚未支付，未开始充电");
        if (o.status == Store.CANCELLED) throw fail("订单已取消");
        long now = Store.now();
        if (o.status == Store.CHARGING) store.finish(o, now, store.kwhAt(o, now));
    }

    // ---- /order -----------------------------------------------------------------------------

    private static boolean isCurrent(Order o) { return o.status == Store.WAIT_PAY || o.status == Store.CHARGING; }

    private List<Order> mine(User u) {
        List<Order> l = new ArrayList<>();
        for (Order o : store.orders.values()) if (o.user == u) l.add(0, o);
        return l;
    }

    private List<Order> current(User u) {
        List<Order> l = new ArrayList<>();
        for (Order o : mine(u)) if (isCurrent(o) && !o.hideOrdering) l.add(o);
        return l;
    }

    /** History: every ended order (done or cancelled); recent: done in the last 30 days. */
    private List<Order> finished(User u, boolean history) {
        List<Order> l = new ArrayList<>();
        long since = Store.now() - 30L * 24 * 3600_000L;
        for (Order o : mine(u)) {
            if (history ? !isCurrent(o) && !o.hideHis : o.status == Store.DONE && o.endAt >= since && !o.hideNear) l.add(o);
        }
        return l;
    }

    private JSONArray rows(List<Order> l) throws Exception {
        JSONArray a = new JSONArray();
        for (Order o : l) a.put(store.orderRow(o));
        return a;
    }

    /** The rows of the orders named in ids (a JSON array of order ids), each one the caller's own. */
    private void orderingStatus(Req r, JSONObject reply) throws Exception {
        JSONArray ids = r.body.optJSONArray("ids");
        if (ids == null || ids.length() == 0) throw fail("请指定订单");
        List<Order> l = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Order o = store.orders.get(ids.optLong(i, -1));
            if (o == null || o.user != r.user) throw fail("订单不存在");
            l.add(o);
        }
        reply.put("order", rows(l));
    }

    private static Order ended(Order o) {
        if (isCurrent(o)) throw fail("订单尚未结束");
        return o;
    }

    private void deleteOrdering(Req r, JSONObject reply) {
        Order o = order(r);
        if (o.status == Store.CHARGING) throw fail("正在充电的订单不能删除，请先停止充电");
        if (o.status == Store.WAIT_PAY) { o.status = Store.CANCELLED; o.endAt = Store.now(); }
        o.hideOrdering = true;
    }

    /** src 1 (charging list) answers only while the order is current, 2/3 only once it ended. */
    private void orderDetail(Req r, JSONObject reply) throws Exception {
        Order o = order(r);
        int src = r.body.optInt("src", 1);
        if ((src == 1) == isCurrent(o)) reply.put("order", store.orderDetail(o, src));
    }

    private void comment(Req r, JSONObject reply) {
        Order o = order(r);
        String text = r.body.optString("content").trim();
        if (text.isEmpty()) throw fail("评论内容不能为空");
        if (o.status != Store.DONE) throw fail("充电完成后才能评论");
        if (o.comment != null) throw fail("该订单已评论");
        Comment c = new Comment();
        c.id = store.nextId(); c.at = Store.now(); c.ord = o; c.sta = o.sta; c.user = r.user; c.content = text;
        o.comment = c;
        o.sta.comments.add(c);
    }

    // ---- /favorites, /bank, /withdraw, /more, /app --------------------------------------------

    private void favourites(Req r, JSONObject o) throws Exception {
        List<Station> l = new ArrayList<>();
        for (long id : r.user.favs) l.add(0, store.stations.get(id));
        o.put("favorites", stationRows(r, page(l, r.body)));
    }

    private void banks(Req r, JSONObject o) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < store.banks.length(); i++) {
            JSONObject k = store.banks.getJSONObject(i);
            a.put(new JSONObject().put("Fbnk_id", k.getInt("id")).put("Fbnk_name", k.getString("name")));
        }
        o.put("bank", a);
    }

    private void myCard(Req r, JSONObject o) throws Exception {
        Card c = r.user.card;
        if (c == null) return;   // success without "bank" = no card
        o.put("bank", new JSONObject().put("Fid", c.id).put("Fbnk_id", c.bankId).put("Fbnk_name", c.bankName)
                .put("Faccount", c.account).put("Fmobile", r.user.mobile()).put("Fidcard", r.user.idcard)
                .put("Fname", c.name).put("Fvip_id", r.user.id));
    }

    private void saveCard(Req r, JSONObject o) throws Exception {
        JSONObject b = r.body;
        int bankId = b.optInt("bnkId");
        String bankName = null;
        for (int i = 0; i < store.banks.length(); i++)
            if (store.banks.getJSONObject(i).getInt("id") == bankId) bankName = store.banks.getJSONObject(i).getString("name");
        String account = b.optString("account").replace(" ", ""), name = b.optString("name").trim();
        if (bankName == null) throw fail("请选择银行");
        if (!account.matches("\\d{12,19}")) throw fail("银行卡号格式不正确");
        if (name.isEmpty()) throw fail("姓名不能为空");
        checkCode(boundMobile(r.user), "bank", b.optString("code"));
        Card c = r.user.card != null ? r.user.card : new Card();
        if (c.id == 0) c.id = store.nextId();
        c.bankId = bankId; c.bankName = bankName; c.account = account; c.name = name;
        r.user.card = c;
    }

    private void deleteCard(Req r, JSONObject o) {
        if (r.user.card == null) throw fail("您还没有绑定银行卡");
        r.user.card = null;
    }

    private void withdraw(Req r, JSONObject o) {
        User u = r.user;
        JSONObject b = r.body;
        Card c = u.card;
        if (c == null) throw fail("请先绑定银行卡");
        if (!c.account.equals(b.optString("account").replace(" ", "")) || c.bankId != b.optInt("bnkId")) throw fail("银行卡信息有误，请重新选择");
        checkPayPwd(u, b.optString("pwd"));
        double amount = Store.round2(b.optDouble("amount", 0));
        if (!(amount > 0)) throw fail("提现金额要大于0元");
        if (amount > u.balance) throw fail("余额不足");
        store.ledger(u, -amount, "提现");
        Withdraw w = new Withdraw();
        w.id = store.nextId(); w.at = Store.now(); w.amount = amount; w.bankName = c.bankName; w.account = c.account;
        u.withdrawals.add(0, w);
        Backend.log("withdrawal " + w.id + " by " + u.uid + ": ¥" + amount);
    }

    /** In progress: waiting (0) or processing (1); history: transferred (2), refused (3), cancelled (4). */
    private JSONArray withdrawals(Req r, boolean doing) throws Exception {
        List<Withdraw> l = new ArrayList<>();
        for (Withdraw w : r.user.withdrawals) if ((w.status <= 1) == doing) l.add(w);
        JSONArray a = new JSONArray();
        for (Withdraw w : page(l, r.body)) a.put(store.withdrawJson(w));
        return a;
    }

    /** Deleting a waiting withdrawal cancels it and returns the money; refused or cancelled ones are removed. */
    private void deleteWithdrawal(Req r, JSONObject o) {
        Withdraw w = null;
        for (Withdraw x : r.user.withdrawals) if (String.valueOf(x.id).equals(r.body.optString("id").trim())) w = x;
        if (w == null) throw fail("提现记录不存在");
        if (w.status == 0) {
            w.status = 4; w.workAt = Store.now(); w.remark = "用户取消";
            store.ledger(r.user, w.amount, "提现退回");
        } else if (w.status == 3 || w.status == 4) {
            r.user.withdrawals.remove(w);
        } else {
            throw fail("该提现记录不能删除");
        }
    }

    private void feedback(Req r, JSONObject o) throws Exception {
        String msg = r.body.optString("msg").trim();
        if (msg.isEmpty()) throw fail("反馈内容不能为空");
        store.feedback.add(new JSONObject().put("uid", r.body.optString("uid")).put("msg", msg).put("time", Store.time(Store.now(), true)));
        Backend.log("feedback from '" + r.body.optString("uid") + "': " + msg);
    }

    private void adverts(Req r, JSONObject o) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < store.adverts.length(); i++) {
            JSONObject ad = store.adverts.getJSONObject(i);
            a.put(new JSONObject().put("Furl", ad.getString("url")).put("Fdetail", ad.optString("detail")));
        }
        o.put("adverts", a);
    }

    private void version(Req r, JSONObject o) throws Exception {
        JSONObject v = store.version;
        o.put("data", new JSONObject().put("ver", v.getString("ver")).put("change", v.getString("change")).put("url", v.getString("url")));
    }

    // ---- files and hooks --------------------------------------------------------------------

    /**
     * {content type, bytes} for the image, avatar and APK URLs that replies carry, and the pages
     * that the app opens in its WebActivity (a station's intro, the FAQ, the terms), else null.
     */
    Object[] file(String path, Map<String, String> query) throws Exception {
        if (path.equals("/stationAbout.aspx") && query.getOrDefault("id", "").matches("\\d+")) {
            Station s = store.stations.get(Long.parseLong(query.get("id")));
            if (s != null) return page(s.name, s.about);
        }
        if (path.equals("/app/fqa.html")) return page("常见问题", store.pages.getString("faq"));
        if (path.equals("/app/terms.html")) return page("使用协议", store.pages.getString("terms"));
        if (path.matches("/img/[a-z0-9_]+\\.png") && Files.isRegularFile(img.resolve(path.substring(5))))
            return new Object[] {"image/png", Files.readAllBytes(img.resolve(path.substring(5)))};
        if (path.matches("/head/\\d+_\\d+\\.jpg")) {
            String[] id = path.substring(6, path.length() - 4).split("_");
            for (User u : store.users)
                if (u.id == Integer.parseInt(id[0]) && u.headBytes != null)
                    return new Object[] {u.headBytes.length > 0 && u.headBytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", u.headBytes};
        }
        if (path.equals("/app/evcharge.apk"))
            return new Object[] {"application/vnd.android.package-archive",
                    ("stand-in APK for version " + store.version.getString("ver") + "\n").getBytes(StandardCharsets.UTF_8)};
        return null;
    }

    private static Object[] page(String title, String text) {
        String[] t = {title, text};
        for (int i = 0; i < t.length; i++) t[i] = t[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t[0] + "</title></head><body><h3>" + t[0]
                + "</h3><p>" + t[1].replace("\n", "<br>") + "</p></body></html>";
        return new Object[] {"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
    }

    @Override
    public String lastSmsCode(String phone) {
        synchronized (Backend.LOCK) { return store.lastSms.get(phone); }
    }

    @Override
    public void setBalance(String uid, double amount) {
        synchronized (Backend.LOCK) {
            for (User u : store.users) {
                if (u.uid.equals(uid)) { store.ledger(u, Store.round2(amount) - u.balance, "余额调整"); return; }
            }
            throw new IllegalArgumentException("no user " + uid);
        }
    }

    @Override
    public void changeVersion(String ver) {
        synchronized (Backend.LOCK) {
            try { store.version.put("ver", ver); } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
        }
    }
}
