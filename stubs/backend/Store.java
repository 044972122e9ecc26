// Stands in for the EV-charging server's database: cities, stations, piles, users, tokens, orders,
// charging sessions, comments, favourites, balances, ledger, recharges, bank cards, withdrawals and
// SMS codes, all in memory, seeded from stubs/data.json. Also renders them in the reply shapes that
// the client's parsers (cn.pelledor.network.http.packet.*) read.
package backend;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the charging service's whole state in memory, built once from the parsed data document:
 * cities sorted by pinyin, stations with their piles (ids made as station id × 100 + position, so
 * station 7's second pile is 702), comments, users, adverts, banks, version and pages. Callers
 * then read and change it while holding Backend.LOCK, and Backend calls tick before every action.
 * tick moves time forward for orders: an unpaid order is cancelled once 15 minutes have passed,
 * and a charging order finishes once the pile's kW has delivered the target kWh. For example, a 60
 * kW pile with a 30 kWh target finishes 30 minutes after beginAt. finish frees the pile and, for
 * payType 2, pays the unspent prepayment back into the balance through a ledger entry. The
 * remaining methods render users, stations, piles, comments, orders and withdrawals as JSON rows
 * with F-prefixed keys, using price and time to format values as text.
 */
final class Store {
    static final String FILES = "http://mapi1.powerhub.example";
    /** Order states, as Fchg_status: the client shows the stop button for 2 (and 3, unused here). */
    static final int WAIT_PAY = 1, CHARGING = 2, DONE = 4, CANCELLED = 5;
    static final long UNPAID_TTL = 15 * 60_000L, SMS_TTL = 10 * 60_000L, REBIND_DELAY = 24 * 3600_000L;

    static final class City { int id, hot; String name, pinyin, shortPy; double lat, lng; }

    static final class Station {
        long id; int city, type, pileType, declaredPiles; String name, addr = "", tel = "", about = "", logo;
        double price, discPrice, lat, lng; String disc1 = "0000", disc2 = "0000";
        final List<Pile> piles = new ArrayList<>(); final List<Comment> comments = new ArrayList<>();
    }

    static final class Pile { long id; int type, status; double kw; String number, no; Station sta; Order busy; }

    static final class User {
        int id, sex, headVer; String uid, pwd, nick, head = "", rank = "普通会员", name = "", idcard = "", birth = "";
        String mobile = "", newMobile = "", payPwd = ""; long newMobileAt; double balance; byte[] headBytes;
        final Set<Long> favs = new LinkedHashSet<>(); Card card;
        final List<JSONObject> ledger = new ArrayList<>(), recharges = new ArrayList<>();
        final List<Withdraw> withdrawals = new ArrayList<>();

        /** The bound mobile; a rebound number takes over once its enabled time has passed. */
        String mobile() {
            if (!newMobile.isEmpty() && now() >= newMobileAt) { mobile = newMobile; newMobile = ""; }
            return mobile;
        }
    }

    static final class Card { long id; int bankId; String bankName, account, name; }

    static final class Withdraw { long id, at, workAt; int status; double amount; String bankName, account, remark = ""; }

    static final class Comment { long id, at; Order ord; Station sta; User user; String nick, content; }

    static final class Order {
        long id, createdAt, beginAt, endAt; User user; Pile pile; Station sta;
        int valueType, value, payType, payStatus, refundStatus, status;
        double rate, ordAmount, payAmount, payRemain, chgKw, chgAmount, refund; String payParams = "";
        boolean hideOrdering, hideNear, hideHis; Comment comment;
        double kw() { return pile.kw; }
    }

    final List<City> cities = new ArrayList<>();
    final Map<Long, Station> stations = new LinkedHashMap<>();
    final Map<Long, Pile> piles = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, String[]> sms = new HashMap<>();      // phone|purpose -> {code, sent at}
    final Map<String, String> lastSms = new HashMap<>();    // phone -> last code, for the test hook
    final List<JSONObject> feedback = new ArrayList<>();
    final JSONArray adverts, banks; final JSONObject version, pages; final String logo;
    private long seq = 1000;

    Store(JSONObject data) throws JSONException {
        JSONArray cs = data.getJSONArray("cities");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i); City c = new City();
            c.id = o.getInt("id"); c.name = o.getString("name"); c.pinyin = o.getString("pinyin");
            c.shortPy = o.optString("short"); c.hot = o.optInt("hot"); c.lat = o.getDouble("lat"); c.lng = o.getDouble("lng");
            cities.add(c);
        }
        cities.sort((a, b) -> a.pinyin.compareTo(b.pinyin));
        logo = data.optString("stationLogo");
        JSONArray ss = data.getJSONArray("stations");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject o = ss.getJSONObject(i); Station s = new Station();
            s.id = o.getLong("id"); s.city = o.getInt("city"); s.name = o.getString("name"); s.type = o.getInt("type");
            s.pileType = o.optInt("pileType"); s.price = o.getDouble("price"); s.discPrice = o.optDouble("discPrice", 0);
            JSONArray d = o.optJSONArray("disc");
            if (d != null) { s.disc1 = d.getString(0); s.disc2 = d.getString(1); }
            s.lat = o.getDouble("lat"); s.lng = o.getDouble("lng"); s.tel = o.optString("tel");
            s.addr = o.optString("addr"); s.about = o.optString("about"); s.logo = logo;
            JSONArray ps = o.optJSONArray("piles");
            for (int k = 0; ps != null && k < ps.length(); k++) {
                JSONObject p = ps.getJSONObject(k);
                addPile(s, p.getInt("type"), p.getDouble("kw"), p.optInt("status", 1));
            }
            s.declaredPiles = o.optInt("pileCount", s.piles.size());
            stations.put(s.id, s);
        }
        JSONArray cm = data.optJSONArray("comments");
        for (int i = 0; cm != null && i < cm.length(); i++) {
            JSONObject o = cm.getJSONObject(i); Comment c = new Comment();
            c.id = ++seq; c.sta = stations.get(o.getLong("station")); c.nick = o.getString("nick");
            c.content = o.getString("content"); c.at = parseTime(o.getString("time"));
            c.sta.comments.add(c);
        }
        adverts = data.getJSONArray("adverts"); banks = data.getJSONArray("banks"); version = data.getJSONObject("version");
        pages = data.getJSONObject("pages");
        JSONArray us = data.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = newUser(o.getString("uid"), o.getString("pwd"), o.optString("nick", o.getString("uid")));
            u.mobile = o.optString("mobile"); u.payPwd = o.optString("payPwd"); u.balance = o.optDouble("balance", 0);
        }
    }

    long nextId() { return ++seq; }

    Pile addPile(Station s, int type, double kw, int status) {
        Pile p = new Pile(); p.sta = s; p.type = type; p.kw = kw; p.status = status;
        p.id = s.id * 100 + s.piles.size() + 1;
        p.no = String.format(Locale.ROOT, "%02d", s.piles.size() + 1);
        p.number = "PH" + p.id;
        s.piles.add(p); piles.put(p.id, p);
        return p;
    }

    User newUser(String uid, String pwd, String nick) {
        User u = new User(); u.id = users.size() + 1; u.uid = uid; u.pwd = pwd; u.nick = nick;
        users.add(u);
        return u;
    }

    User userByLogin(String login) {
        for (User u : users) if (u.uid.equals(login) || (!login.isEmpty() && login.equals(u.mobile()))) return u;
        return null;
    }

    City city(int id) { for (City c : cities) if (c.id == id) return c; return null; }

    City cityByName(String name) {
        for (City c : cities) if (c.name.equals(name) || c.pinyin.equalsIgnoreCase(name)) return c;
        return null;
    }

    City nearestCity(double lat, double lng) {
        City best = null;
        for (City c : cities) if (best == null || dist(lat, lng, c.lat, c.lng) < dist(lat, lng, best.lat, best.lng)) best = c;
        return best;
    }

    // ---- money, time, charging --------------------------------------------------------------

    static long now() { return Instant.now().toEpochMilli(); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** A price as numeric text: whole values without decimals ("0", "-1"), others with two. */
    static String price(double p) {
        return p == Math.rint(p) ? String.valueOf((long) p) : String.format(Locale.ROOT, "%.2f", p);
    }

    static String time(long ms, boolean t) {
        return DateTimeFormatter.ofPattern(t ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd HH:mm:ss")
                .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    static long parseTime(String s) {
        return java.time.LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The price per kWh in force now: the discount price inside the station's discount hours. */
    static double rateNow(Station s) {
        if (s.discPrice <= 0 || s.disc1.equals(s.disc2)) return s.price;
        int t = Integer.parseInt(DateTimeFormatter.ofPattern("HHmm").format(LocalTime.now()));
        int a = Integer.parseInt(s.disc1), b = Integer.parseInt(s.disc2);
        boolean in = a < b ? t >= a && t < b : t >= a || t < b;
        return in ? s.discPrice : s.price;
    }

    /** What a preset costs at this pile now: ¥ as is, kWh at the rate, hours at the pile's power. */
    static double money(Pile p, int valueType, int value) {
        double r = rateNow(p.sta);
        return round2(valueType == 2 ? value * r : valueType == 3 ? value * p.kw * r : value);
    }

    /** kWh at which the order's preset is reached (never more than the prepaid amount buys). */
    static double targetKwh(Order o) {
        double byMoney = o.ordAmount / o.rate;
        double t = o.valueType == 2 ? o.value : o.valueType == 3 ? o.kw() * o.value : byMoney;
        return Math.min(t, byMoney);
    }

    void ledger(User u, double amount, String kind) {
        JSONObject e = new JSONObject();
        try {
            e.put("Ftime", time(now(), true)).put("Fbegin", price(round2(u.balance)));
            u.balance = round2(u.balance + amount);
            e.put("Famount", round2(amount)).put("Fend", price(u.balance)).put("Forder_type_name", kind);
        } catch (JSONException x) { throw new IllegalStateException(x); }
        u.ledger.add(0, e);
    }

    /** Moves every order along the clock: unpaid ones expire, sessions finish at their preset. */
    void tick() {
        long now = now();
        for (Order o : orders.values()) {
            if (o.status == WAIT_PAY && now - o.createdAt > UNPAID_TTL) { o.status = CANCELLED; o.endAt = o.createdAt + UNPAID_TTL; }
            if (o.status != CHARGING) continue;
            double target = targetKwh(o);
            long endAt = o.beginAt + (long) (target / o.kw() * 3600_000L);
            if (now >= endAt) finish(o, endAt, target);
        }
    }

    double kwhAt(Order o, long at) {
        if (o.status != CHARGING) return o.chgKw;
        return Math.min(targetKwh(o), o.kw() * (at - o.beginAt) / 3600_000.0);
    }

    void finish(Order o, long at, double kwh) {
        o.status = DONE; o.endAt = at; o.chgKw = round2(kwh);
        o.chgAmount = Math.min(o.ordAmount, round2(kwh * o.rate));
        o.pile.busy = null;
        o.refund = round2(o.ordAmount - o.chgAmount);
        if (o.refund > 0 && o.payType == 2) { ledger(o.user, o.refund, "充电退款"); o.refundStatus = 1; }
        Backend.log("order " + o.id + " finished: " + o.chgKw + " kWh, ¥" + o.chgAmount + ", refund ¥" + o.refund);
    }

    // ---- reply shapes ------------------------------------------------------------------------

    JSONObject userData(User u, String token) throws JSONException {
        return new JSONObject().put("token", token).put("uid", u.uid).put("nick", u.nick).put("head", u.head)
                .put("rank", u.rank).put("sex", u.sex).put("name", u.name).put("idcard", u.idcard).put("birth_date", u.birth);
    }

    static int free(Station s) {
        int n = 0;
        for (Pile p : s.piles) if (pileStatus(p) == 1) n++;
        return n;
    }

    /** 1 free, 4 occupied (by a session or as seeded), 10 fault. */
    static int pileStatus(Pile p) { return p.busy != null ? 4 : p.status; }

    JSONObject stationRow(Station s, User u, double lat, double lng) throws JSONException {
        double d = lat == 0 || lng == 0 ? 0 : Math.round(dist(lat, lng, s.lat, s.lng));
        return new JSONObject().put("Fsta_id", s.id).put("Fsta_type", s.type).put("Fsta_name", s.name)
                .put("Fprice", price(s.price)).put("Fpile_count_free", free(s)).put("Fpile_count", s.declaredPiles)
                .put("dist", d).put("Fmap_lng", s.lng).put("Fmap_lat", s.lat)
                .put("Ffavorites", u != null && u.favs.contains(s.id) ? 1 : 0).put("Flogo_url_app", s.logo);
    }

    JSONObject stationDetail(Station s, User u, double lat, double lng) throws JSONException {
        // The app reads a missing phone or address as null ("null" through optString), not as "".
        return stationRow(s, u, lat, lng).put("Ftel", s.tel.isEmpty() ? JSONObject.NULL : s.tel)
                .put("Faddress", s.addr.isEmpty() ? JSONObject.NULL : s.addr)
                .put("Fdisc_time1", s.disc1).put("Fdisc_time2", s.disc2).put("Fdisc_price", price(s.discPrice))
                .put("Fpile_type", s.pileType).put("Fcomm_count", s.comments.size());
    }

    JSONObject pileJson(Pile p) throws JSONException {
        return new JSONObject().put("Fpile_id", p.id).put("Fpile_number", p.number).put("Fpile_no", p.no)
                .put("Fstatus", pileStatus(p)).put("Fpile_type", p.type);
    }

    JSONObject commentJson(Comment c) throws JSONException {
        return new JSONObject().put("cid", c.id).put("Ford_id", c.ord == null ? "" : String.valueOf(c.ord.id))
                .put("Fcontent", c.content).put("Ftime", time(c.at, true)).put("Fsta_name", c.sta.name)
                .put("Fappend", "").put("Fappend_time", "").put("Fvip_nick", c.user != null ? c.user.nick : c.nick)
                .put("Flogo_url_app", c.sta.logo).put("Fhead_url_app", c.user != null ? c.user.head : "");
    }

    static String statusText(Order o) {
        switch (o.status) {
            case WAIT_PAY: return "待支付";
            case CHARGING: return "充电中";
            case DONE: return "已完成";
            default: return "已取消";
        }
    }

    JSONObject orderRow(Order o) throws JSONException {
        long now = now(); double kwh = kwhAt(o, now);
        double target = targetKwh(o);
        int pct = o.status == DONE ? 100 : (int) Math.floor(100 * kwh / target);
        return new JSONObject().put("Ford_id", String.valueOf(o.id)).put("Fstatus", statusText(o))
                .put("Fsta_name", o.sta.name).put("Fpile_no", o.pile.no).put("Ford_amount", o.ordAmount)
                .put("Fchg_amount", chgAmount(o, kwh)).put("Ford_kw", round2(target)).put("Fchg_kw", round2(kwh))
                .put("Fprice", o.rate).put("Fprogress", pct + "%").put("Ford_time", time(o.createdAt, false));
    }

    static double chgAmount(Order o, double kwh) { return o.status == DONE ? o.chgAmount : Math.min(o.ordAmount, round2(kwh * o.rate)); }

    JSONObject orderDetail(Order o, int from) throws JSONException {
        double kwh = kwhAt(o, now());
        return new JSONObject().put("Ford_id", o.id).put("Fsta_id", o.sta.id).put("Fsta_name", o.sta.name)
                .put("Fpile_no", o.pile.no).put("Fstatus", statusText(o)).put("Ford_time", time(o.createdAt, false))
                .put("Fbegin_time", o.beginAt == 0 ? "" : time(o.beginAt, false))
                .put("Fend_time", o.status == DONE ? time(o.endAt, false) : "")
                .put("Fchg_status", o.status).put("Fvalue_type", o.valueType).put("Fvalue", String.valueOf(o.value))
                .put("Fprice", price(o.sta.price)).put("Fdisc_price", price(o.sta.discPrice))
                .put("Fdisc_time1", o.sta.disc1).put("Fdisc_time2", o.sta.disc2)
                .put("Ford_amount", o.ordAmount).put("Fchg_amount", chgAmount(o, kwh))
                .put("Fchg_kw", round2(kwh)).put("Ford_kw", round2(targetKwh(o)))
                .put("Fpay_remain", price(o.payRemain)).put("Fpay_type", String.valueOf(o.payType))
                .put("Fpay_status", o.payStatus).put("Fpay_amount", price(o.payAmount))
                .put("Frefund_amount", price(o.refund)).put("Frefund_status", o.refundStatus)
                .put("Fis_comment", o.comment == null ? 0 : 1).put("Fcomment", o.comment == null ? "" : o.comment.content)
                .put("Flogo_url_app", o.sta.logo).put("from", from).put("is_favorites", o.user.favs.contains(o.sta.id) ? 1 : 0);
    }

    JSONObject withdrawJson(Withdraw w) throws JSONException {
        String[] names = {"待审核", "处理中", "已转账", "已拒绝", "已取消"};
        return new JSONObject().put("Fwd_id", String.valueOf(w.id)).put("Fstatus", w.status)
                .put("Fstatus_name", names[w.status]).put("Famount", w.amount).put("Fbnk_name", w.bankName)
                .put("Faccount", w.account).put("Fremark_svr", w.remark).put("Frequest_time", time(w.at, true))
                .put("Fwork_time", w.workAt == 0 ? "" : time(w.workAt, true));
    }
}
