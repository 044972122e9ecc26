/*
 * Shows the detail screen for one charging station, with its piles, prices, discount window,
 * contact and recent comments. init reads the StationInfo handed over by startDetail, wires the
 * views and requests the station detail. The response reaches onSuccessful under TOKEN_GET_DETAIL,
 * where the parsed station replaces info, initData fills the views and the parsed comments refill
 * the data list that CommentAdapter reads. Every HTTP request passes an int token, and the
 * callbacks switch on that token to tell detail, add-favourite and remove-favourite responses
 * apart. A network error swaps the page for a retry layout that repeats the detail request.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.CommentInfo;
import cn.pelledor.entry.StationInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.SingleStationParser;
import cn.pelledor.third.ShareHelper;
import cn.pelledor.ui.common.ToolsFragment;
import cn.pelledor.ui.common.WebActivity;
import cn.pelledor.ui.map.StationMapActivity;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.Util;

import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChargeStationDetailActivity extends BaseActivity implements
        View.OnClickListener, UICallBack {
    /**
     * Intent extra key under which startDetail stores the whole StationInfo and init reads it
     * back.
     */
    public static String KEY_STATION = "staid";
    // 用于网络回调
    private static final int TOKEN_GET_DETAIL = 35;
    private static final int TOKEN_GET_COMMENT = 37;
    private static final int TOKEN_GET_ABOUT = 36;
    /**
     * Tokens for the favourite requests, so onSuccessful can tell adding from removing.
     */
    private static final int ADD_FAVORITE = 1;
    private static final int DEL_FAVORITE = 2;

    /**
     * Station id used by every request. It is first taken from the intent's StationInfo and set
     * again in initData from the server's copy.
     */
    long staId = 0;
    /**
     * The current station. It starts as the intent extra and is replaced by the parsed server
     * station once the detail request succeeds. The share, map, about, item-list and favourite
     * actions all read it.
     */
    StationInfo info;
    ListView lv;
    TextView staAddrTv;
    TextView staCountTv;
    TextView discountTv;
    TextView mobileTv;
    ImageView logoIv;
    TextView priceTv;
    TextView cmtTv;
    ToolsFragment tools;
    View favoriteIv;
    /**
     * Contact number after initData has turned the literal text "null" into a real null. The dial
     * action refuses null or empty values.
     */
    private String phone;
    CommentAdapter adapter = null;
    private int index = 1;
    private int cmtNum = 0;
    Dialog callDialog = null;
    /**
     * Comment rows shown by CommentAdapter. It is cleared and refilled on each successful detail
     * response.
     */
    ArrayList<CommentInfo> data = new ArrayList<CommentInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_station_detail);
        init();
    }


    /**
     * Sets up every view and listener before the detail request is sent, because initData and the
     * callbacks write into these fields.
     */
    private void init() {
        info = (StationInfo) this.getIntent().getSerializableExtra(KEY_STATION);
        if (info == null) {
            this.finish();
        }
        findViewById(R.id.include_back).setOnClickListener(this);
        findViewById(R.id.include_title).setVisibility(View.VISIBLE);
        if (info != null) {
            ((TextView) findViewById(R.id.include_title)).setText("站点详情");
        }
        staId = info.fid;
        lv = (ListView) findViewById(R.id.comment_list);
        adapter = new CommentAdapter();
        lv.setAdapter(adapter);

        staAddrTv = (TextView) findViewById(R.id.station_addr_tv);
        findViewById(R.id.station_addr).setOnClickListener(this);
        staCountTv = (TextView) findViewById(R.id.station_count_tv);
        discountTv = (TextView) findViewById(R.id.station_dis_tv);// 优惠
        priceTv = (TextView) findViewById(R.id.station_price_tv);
        logoIv = (ImageView) findViewById(R.id.sta_logo);
        mobileTv = (TextView) findViewById(R.id.tv_station_mobile);
        mobileTv.setOnClickListener(this);
        //全部点评
        cmtTv = (TextView) findViewById(R.id.tv_station_all_comment);
        cmtTv.setOnClickListener(this);
        //全部电桩
        findViewById(R.id.tv_station_all_item).setOnClickListener(this);

        favoriteIv = findViewById(R.id.iv_more_favorite);
        favoriteIv.setOnClickListener(this);
        favoriteIv.setSelected(false);
        findViewById(R.id.iv_more_share).setOnClickListener(this);
        //测距
        distanceTv = (TextView) findViewById(R.id.tv_detail_distance);
        distanceTv.setOnClickListener(this);

        // Only the detail request is made here. The station fields stay as the layout defines them
        // until the response arrives.
        httpGetDetail();
        findViewById(R.id.include_back).setOnClickListener(this);
        findViewById(R.id.tv_station_about).setOnClickListener(this);

    }

    private void httpGetCmt() {
        GApp.instance().getWtHttpManager()
                .getStationCmtList(this, staId, index, 2,
                        TOKEN_GET_COMMENT);
    }

    TextView distanceTv;

    @SuppressWarnings("deprecation")
    private void initData(StationInfo info) {
        // Fills every detail view from one parsed station. The server value "null" is treated as
        // missing for phone and address. For stations whose ftype is not 1, zero counts are shown
        // as "-".
        staAddrTv.setText(info.fname);
        phone = info.fphone;
        staId = info.fid;
        if (phone != null) {
            // The server can send the text "null" instead of leaving the field out, so it is
            // normalised to a real null here.
            if (phone.equals("null")) {
                phone = null;
            }
        }
        mobileTv.setText("联系电话：" + phone);
        if (phone == null) {
            mobileTv.setText("联系电话：暂无");
        }

        //*******总数 空闲
        String totalStr = info.ftotal + "";
        // Only for ftype other than 1 is a zero total shown as "-". A type 1 station shows "0".
        if (info.ftype != 1) {
            if (info.ftotal == 0) {
                totalStr = "-";
            }
        }
        String titleStr = "总桩：" + totalStr;
        // 空闲
        String freeStr = info.ffree + "";
        if (info.ftype != 1) {
            if (info.ffree == 0) {
                freeStr = "-";
            }
        }
        String str = titleStr + "   空闲：" + freeStr;
        SpannableString sb = new SpannableString(str);
        int size1 = titleStr.length();
        // size2 is where the free count starts. With ftotal 12 and ffree 3, str is "总桩：12   空闲：3"
        // with length 12, so the second span covers 11 to 12, the "3".
        int size2 = str.length() - freeStr.length();
        int size3 = str.length();
        int fontcolor = getResources().getColor(R.color.color_orange);
        // Colours only the total figure. With totalStr "12", titleStr "总桩：12" has length 5, so the
        // span runs from 3 to 5.
        sb.setSpan(new ForegroundColorSpan(fontcolor), size1 - totalStr.length(),
                size1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(fontcolor), size2, size3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        staCountTv.setText(sb);

        cmtNum = info.fcomments;
        cmtTv.setText("查看全部点评(" + cmtNum + "条)");

        // 优惠
        if (StringUtil.isEmptyString(info.time1) || "null".equals(info.time1) || "0".equals(info.fdis_price)) {
            discountTv.setTextColor(getResources().getColor(R.color.color_999999));
            discountTv.setText("暂无优惠");
        } else {
            String prefix = "优惠时段：";
            String time1 = info.getTime1();
            String time2 = info.getTime2();
            str = prefix + time1 + "至" + time2 + " ￥";
            str += info.fdis_price;
            sb = new SpannableString(str);
            // Two orange spans leave the prefix and the "至" uncoloured. With times "22:00" and
            // "06:00" and price 0.5, str is "优惠时段：22:00至06:00 ￥0.5". The first span covers 5 to
            // 10, and the second runs from 11 to the end.
            sb.setSpan(new ForegroundColorSpan(fontcolor), prefix.length(),
                    prefix.length() + time1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(fontcolor), prefix.length()
                    + time1.length() + 1, str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            discountTv.setText(sb);
        }
        TextView auth = (TextView) findViewById(R.id.tv_auth);
        TextView pay = (TextView) findViewById(R.id.tv_pay);
        Drawable authIcon = null;
        Drawable payIcon = null;
        // ftype picks the labels: 1 is certified with online pay, 2 is uncertified without it, and
        // 3 is certified without it. Any other value leaves both icons null and keeps the layout's
        // text.
        if (info.ftype == 1) {
            pay.setText("支持在线支付");
            payIcon = getResources().getDrawable(R.drawable.icon_station_info_mob);
            authIcon = getResources().getDrawable(R.drawable.icon_has_map_mark_small);
            auth.setText("已认证");
        } else if (info.ftype == 2) {
            authIcon = getResources().getDrawable(R.drawable.icon_none_map_mark_small);
            auth.setText("未认证");
            payIcon = getResources().getDrawable(
                    R.drawable.icon_station_info_mob_none);
            pay.setText("不支持在线支付");
        }else if(info.ftype == 3){
            auth.setText("已认证");
            authIcon = getResources().getDrawable(R.drawable.icon_has_map_mark_small);
            payIcon = getResources().getDrawable(
                    R.drawable.icon_station_info_mob_none);
            pay.setText("不支持在线支付");
        }
        pay.setCompoundDrawablesWithIntrinsicBounds(payIcon, null, null, null);
        //添加未认证的处理
        if (info.ftype != 1) {
            if (info.ftotal == 0) {
                authIcon = getResources().getDrawable(
                        R.drawable.icon_map_pin_non);
            }
        }
        auth.setCompoundDrawablesWithIntrinsicBounds(authIcon, null, null, null);
        // 价格
        float price = Float.valueOf(info.fprice);
        String fpriceStr = "￥" + info.fprice;
        if(price==0){
            fpriceStr="免费";
        }else if(price==-1){
            fpriceStr="-";
        }
        str = "价格：" + fpriceStr;
        size1 = str.length();
        sb = new SpannableString(str);
        sb.setSpan(new ForegroundColorSpan(fontcolor), size1 - fpriceStr.length(),
                size1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTv.setText(sb);
        ImageLoader.getInstance().displayImage(info.fpile_logo, logoIv);

        // 地址
        TextView addrTv = (TextView) findViewById(R.id.station_addr);
        addrTv.setText("地址：" + info.faddr);
        if (info.faddr == null || info.faddr.equals("null")) {
            addrTv.setText("地址：暂无");
        }
        // The favourite icon's selected state mirrors Ffavorites, which setFavorite also reads to
        // choose between add and delete.
        if (info.Ffavorites == 1) {
            favoriteIv.setSelected(true);
        } else {
            favoriteIv.setSelected(false);
        }
        //测距
        //1.get info  lantim
        double toLat = info.fmap_lat;
        double toLng = info.fmap_lng;
        //2.get cuurent position
        double currentLat = 0;
        double currentLng = 0;
        // The device position comes from saved preferences as strings, defaulting to "0". If
        // either string is empty, toDistance stays 0 and "离我0km" is shown.
        String currentLatStr = PrefManager.getPrefString(Global.KEY_CURRENT_LAT, "0");
        String currentLngStr = PrefManager.getPrefString(Global.KEY_CURRENT_LNG, "0");
        //3.disance calculation
        double toDistance = 0;
        if (currentLatStr != null && !"".equals(currentLatStr) && currentLngStr != null && !"".equals(currentLngStr)) {
            currentLat = Double.valueOf(currentLatStr);
            currentLng = Double.valueOf(currentLngStr);

            // Util.getDistance takes station then device position. Its result is scaled down by
            // 1000 to give kilometres.
            toDistance = Util.getDistance(new LatLng(toLat, toLng), new LatLng(currentLat, currentLng));
            //先计算到M后换算到KM
            toDistance = toDistance / 1000;
        }


        // The distance is rounded to whole kilometres. With 12345 m this gives 12.345, then 12,
        // and the text "离我12km". The span from 2 to length minus 2 colours only "12", leaving "离我"
        // and "km" plain.
        String distanceStr = "离我" + (int) Math.round(toDistance) + "km";
        SpannableString disp = new SpannableString(distanceStr);
        disp.setSpan(new ForegroundColorSpan(fontcolor), 2, distanceStr.length() - 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        distanceTv.setText(disp);

    }

    /**
     * Shows or hides only the comment list. The rest of the page is switched by showError.
     */
    private void showData(boolean hasData) {
        if (hasData) {
            lv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * The response comes back through onSuccessful or onNetError with TOKEN_GET_DETAIL.
     */
    private void httpGetDetail() {
        GApp.instance()
                .getWtHttpManager()
                .getChargeStationDetail(this, staId, TOKEN_GET_DETAIL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_back:
                finish();
                break;
            case R.id.iv_more_share:
                ShareHelper.instance().shareToAll(info.fid, info.fname,
                        info.fpile_logo);
                break;
            case R.id.iv_more_favorite:
                setFavorite();
                break;
            // This case has no break, so tapping the distance falls through and opens the map just
            // as the address does.
            case R.id.tv_detail_distance:
                //测距跳转、、、、
            case R.id.station_addr:
                if (info != null) {
                    StationMapActivity.startMap(this, info);
                }
                break;
            case R.id.tv_station_mobile:
                // Nothing is dialled without a number. The toast covers both a missing phone field
                // and the "null" text that initData cleared.
                if (phone == null || "".equals(phone)) {
                    ToastUtil.showShort("暂无电话！");
                    return;
                }
                // The dialog is kept in callDialog so both buttons can dismiss it. Opening it again
                // replaces the stored reference.
                callDialog = OptionDialog.showSingleDialog(this, null, "是否要拨打电话:" + phone, "确定", "取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                callDialog.dismiss();
                                // ACTION_DIAL only fills in the dialer with the number. The user
                                // still places the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                Uri data = Uri.parse("tel:" + phone);
                                intent.setData(data);
                                startActivity(intent);
                            }
                        },

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                callDialog.dismiss();
                            }
                        });
                break;
            case R.id.tv_station_about:
                if (info != null) {
                    String url = "http://mapi1.evservice.example/stationAbout.aspx?id=" + info.fid;
                    WebActivity.startWebActivity(this, url, "充电站介绍");
                }
                break;
            // Request code 112 is matched in onActivityResult, so a RESULT_OK from the pile list
            // closes this screen too.
            case R.id.tv_station_all_item:
                // 全部电桩
                if (info != null) {
                    if (info.ftotal > 0) {
                        ChargeItemListActivity.startActivity(this, staId,
                                info.fname, 112);
                    } else {
                        ToastUtil.showShort("此电站没有电桩!");
                    }
                }
                break;
            case R.id.tv_station_all_comment:
                // The comment screen opens only when the station reports at least one comment.
                // cmtNum is set in initData.
                if (cmtNum > 0) {
                    ChargeCommentActivity.startComment(this, staId);

                }
                break;
        }
    }

    /**
     * Sends an add or a delete request depending on the current Ffavorites value. The icon and
     * Ffavorites change only in onSuccessful, after the server confirms. The progress dialog
     * opened here is closed by dismissDialog in either callback.
     */
    public void setFavorite() {
        if (info != null) {
            showProgressDialog("请稍后...");
            if (info.Ffavorites == 1) {
                GApp.instance().getWtHttpManager()
                        .delFavorite(this, info.fid, DEL_FAVORITE);
            } else {
                GApp.instance().getWtHttpManager()
                        .addFavorite(this, info.fid, ADD_FAVORITE);
            }
        }
    }

    @Override
    public void onCancel(int token) {

    }

    /**
     * Routes every HTTP response by its token. Each path closes the progress dialog first, whether
     * the request succeeded or not.
     */
    @Override
    public void onSuccessful(ResultData resultData, int taskId, int token) {
        dismissDialog();
        switch (token) {
            case TOKEN_GET_DETAIL:
                if (resultData != null && resultData.isSuccess()) {
                    // A retry after a network error shows the detail and comments again.
                    showError(false);
                    showData(true);
                    // The result builds its own parser, which is cast to the detail parser. After
                    // parsing, the parser holds the station and its comment list.
                    SingleStationParser parser = (SingleStationParser) resultData
                            .inflater();
                    parser.parser(resultData.getDataStr());
                    StationInfo station = parser.info;
                    ArrayList<CommentInfo> comments = parser.infos;

                    if (station != null) {
                        // Later clicks, such as share, favourite and map, use the server's station
                        // rather than the one from the intent.
                        info = station;
                        this.initData(station);
                    }
                    if (comments != null) {
                        // Clearing before addAll stops a retried request from showing comments
                        // twice.
                        data.clear();
                        data.addAll(comments);
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    if (resultData != null) {
                        ToastUtil.showShort(resultData.messageDes);
                    }
                }
                break;
            case ADD_FAVORITE:
                if (resultData != null) {
                    if (resultData.isSuccess()) {
                        ToastUtil.showShort("已成功收藏！");
                        favoriteIv.setSelected(true);
                        info.Ffavorites = 1;
                    } else {
                        // Code -2 opens the login screen with request code 42. The server message
                        // is still shown as a toast.
                        if (resultData.code == -2){
                            LoginActivity.startLoginActivity(this, 42);
                        }
                        ToastUtil.showShort(resultData.messageDes);
                    }
                }
                break;
            case DEL_FAVORITE:
                if (resultData != null) {
                    if (resultData.isSuccess()) {
                        ToastUtil.showShort("已取消收藏！");
                        // Resetting Ffavorites lets the next tap on the icon send an add request
                        // again.
                        info.Ffavorites = 0;
                        favoriteIv.setSelected(false);
                    } else {
                        ToastUtil.showShort(resultData.messageDes);
                    }
                }
                break;
        }
    }

    @Override
    public void onNetError(int responseCode, String errorDesc, int token) {

        // Any failed request lands here, including the favourite ones, and each swaps the page for
        // the retry layout.
        dismissDialog();

        showError(true);

        if (lv != null) {
            // With false, showData hides the comment list.
            showData(false);
        }

        ToastUtil.showShort("请检查网络！");
    }

    /**
     * Switches between the detail scroll view and the network-error layout. The no-data layout is
     * hidden in both cases.
     */
    private void showError(boolean yes) {
        if (yes) {
            findViewById(R.id.detail_sv).setVisibility(View.GONE);
            findViewById(R.id.include_network_layout).setVisibility(View.VISIBLE);
            // A tap on the error layout repeats only the detail request. When that succeeds,
            // onSuccessful calls showError(false) to bring the page back.
            findViewById(R.id.include_network_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            httpGetDetail();
                        }
                    }
            );
            findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
        } else {
            findViewById(R.id.detail_sv).setVisibility(View.VISIBLE);
            findViewById(R.id.include_network_layout).setVisibility(View.GONE);
            findViewById(R.id.include_view_nodata).setVisibility(View.GONE);
        }
    }

    /**
     * The extra stored under KEY_STATION is the whole StationInfo, not just an id. init reads it
     * back with the same key.
     */
    public static void startDetail(Activity context, StationInfo info, int requestCode) {
        Intent intent = new Intent(context, ChargeStationDetailActivity.class);
        LogUtil.show("staid:" + info.fid);
        intent.putExtra(KEY_STATION, info);
        // The caller's requestCode is used so that the RESULT_OK passed up from onActivityResult
        // reaches the caller.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 点评列表
     */
    public class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter has no list of its own. It reads the activity's data field, which
            // onSuccessful refills before calling notifyDataSetChanged.
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            View v = null;
            CommentTemp temp = null;
            // Recycles a row only if it carries a CommentTemp tag. Otherwise it inflates a new row
            // and caches its child views in the tag, so later binds skip findViewById.
            if (convert == null || convert.getTag() == null) {
                temp = new CommentTemp();
                v = LayoutInflater.from(ChargeStationDetailActivity.this)
                        .inflate(R.layout.item_charge_station_comment, null);
                temp.titleTv = (TextView) v.findViewById(R.id.item_comment_uname);
                temp.dateTv = (TextView) v.findViewById(R.id.item_comment_date);
                temp.contentTv = (TextView) v.findViewById(R.id.item_comment_content);
                temp.header = (ImageView) v.findViewById(R.id.item_comment_header);
                v.setTag(temp);
            } else {
                v = convert;
                temp = (CommentTemp) v.getTag();
            }
            //数据
            temp.titleTv.setText(data.get(pos).uName);
            temp.dateTv.setText(data.get(pos).date);
            temp.contentTv.setText(data.get(pos).content);
            // Avatars are loaded into circular images through the application's display options.
            ImageLoader.getInstance().displayImage(data.get(pos).uHeader, temp.header, GApp.instance().getCircleDisplayImageOptions(0, 0, 0));
            return v;
        }

        /**
         * Holds the child views of one comment row, stored as that row's tag.
         */
        public class CommentTemp {
            public TextView titleTv;
            public TextView dateTv;
            public TextView contentTv;
            public ImageView header;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 112){
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
