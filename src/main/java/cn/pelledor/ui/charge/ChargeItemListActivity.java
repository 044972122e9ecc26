/*
 * Shows the charging points of one station in a pull-to-refresh list, loaded page by page through
 * the app's HTTP manager. The refresh listener sets `page` and sends the request. Results come
 * back through the UICallBack methods, keyed by token 0x00B, which reset or extend `mlist`; the
 * adapter then draws `mlist`. Tapping a point whose status is 1, 2 or 3 opens ChargeActionActivity
 * for a result. On RESULT_OK this screen passes OK to its own caller and closes; any other result
 * reloads the list from page 1.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.StationItemInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ChargeItemParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.ScanActvity;
import cn.pelledor.ui.common.view.pulltorefresh.IPullToRefresh;
import cn.pelledor.ui.common.view.pulltorefresh.PullToRefreshListView;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;

public class ChargeItemListActivity extends BaseActivity implements UICallBack, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra key for the station id; the static startActivity writes it and init reads it,
     * falling back to 0 when it is absent.
     */
    public static final String STA_ID = "sta_id";
    ChargeItemAdapter adapter;
    PullToRefreshListView lv;
    private String title = "";
    /**
     * Stays 0 when no id was passed, and init closes the screen in that case.
     */
    long staId = 0;
    /**
     * One-based page counter shared by the refresh listener and the callbacks; page 1 replaces the
     * list and later pages append to it.
     */
    private int page = 1;
    /**
     * Backing data for the adapter and for onItemClick; only this activity changes it, and only on
     * the UI callbacks.
     */
    ArrayList<StationItemInfo> mlist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_station_item_list);
        init();
    }

    private void init() {
        findViewById(R.id.include_more_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.include_more_iv).setOnClickListener(this);
        findViewById(R.id.include_title).setVisibility(View.VISIBLE);
        findViewById(R.id.include_back).setOnClickListener(this);
        staId = getIntent().getLongExtra(STA_ID, 0);
        title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_sta_name)).setText(title);
        // finish only asks for the screen to close, so the list setup below still runs in this
        // call.
        if (staId <= 0) {
            finish();
        }
        ((TextView) findViewById(R.id.include_title)).setText("充电桩列表");
        lv = (PullToRefreshListView) this.findViewById(R.id.items_list);
        adapter = new ChargeItemAdapter();
        lv.setAdapter(adapter);
        // A refresh resets the counter to 1, while load-more raises it before the request is sent;
        // onNetError lowers it again when that request fails.
        lv.setOnRefreshListener(new IPullToRefresh.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                httpGet();
            }

            @Override
            public void onLoadMore() {
                page++;
                httpGet();
            }
        });
        lv.setOnItemClickListener(this);
        // Starts the list's refresh state on open; onResume makes the same call.
        lv.startRefreshing();
    }

    private void httpGet() {
        // Sends staId, the fixed value 15, the current page and token 0x00B; onSuccessful reacts
        // only to this token.
        GApp.instance().getWtHttpManager().getChargeStationItem(this, staId, 15, page, 0x00B);
    }

    /**
     * Opens the list for a result, so the caller sees RESULT_OK in its own onActivityResult with
     * the given requestCode once a charge action finishes here.
     */
    public static void startActivity(Activity act, long staId, String title, int requestCode) {
        Intent it = new Intent(act, ChargeItemListActivity.class);
        it.putExtra(STA_ID, staId);
        it.putExtra("title", title);
        act.startActivityForResult(it, requestCode);
    }

    @Override
    public void onCancel(int token) {
    }


    @Override
    public void onNetError(int responseCode, String errorDesc, int token) {
        lv.stopRefresh();
        lv.stopLoadMore();
        // A failed load-more gives back its page, so the next one asks for it again.
        if (page > 1) {
            page--;
        }
        ToastUtil.showShort("请检查网络");
    }


    @Override
    public void onSuccessful(ResultData resultData, int taskId, int token) {
        switch (token) {
            case 0x00B:
                // Stops the refresh and load-more indicators before the result is checked, so they
                // also stop when the server reports a failure.
                lv.stopRefresh();
                lv.stopLoadMore();
                if (resultData != null && resultData.isSuccess()) {
                    // On page 1 the old rows are dropped; for example, 30 loaded rows are replaced
                    // by the first page of the new response.
                    if (page <= 1) {
                        mlist.clear();
                    }
                    // The result supplies its own parser, which is cast to ChargeItemParser and
                    // fills `items` from the raw data string.
                    ChargeItemParser p = (ChargeItemParser) resultData.inflater();
                    p.parser(resultData.getDataStr());
                    ArrayList<StationItemInfo> infos = p.items;
                    // An empty or missing page leaves the list as it was, but the adapter is still
                    // notified.
                    if (infos != null && infos.size() > 0) {
                        mlist.addAll(infos);
                    }
                    adapter.notifyDataSetChanged();
                } else if (resultData != null) {
                    ToastUtil.showShort(resultData.messageDes);
                }
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from getItemId, which returns the adapter position, so it indexes mlist
        // directly. The view position is not used.
        StationItemInfo itemInfo = mlist.get((int) id);
        if (itemInfo != null) {
            // Only statuses 1 to 3 can be opened. A point with status 3 opens the action screen,
            // while one with status 5 is drawn as occupied but only shows the "unavailable" toast.
            if (itemInfo.status == 1 || itemInfo.status == 2 || itemInfo.status == 3) {
                // Passes the point's number and the station title, and reuses 0x00B as the request
                // code that onActivityResult checks.
                ChargeActionActivity.startActivity(this, itemInfo.number, title, 0x00B);
            } else {
                ToastUtil.showShort("当前电桩不可用！");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_back:
                finish();
                break;
            case R.id.include_more_iv:
                // The top-right icon opens the scanner instead of choosing from the list.
                ScanActvity.startScanActivity(this);
                break;
            default:
                break;

        }
    }

    /**
     * Reads `mlist` directly, so each change to the list needs notifyDataSetChanged before the
     * rows show it.
     */
    public class ChargeItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemTemp temp = null;
            // Recycled rows carry their ItemTemp holder as a tag; a row without a tag is inflated
            // fresh and gets a new holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(ChargeItemListActivity.this).inflate(R.layout.item_charge_station_item_list, null);
                temp = new ItemTemp();
                temp.noTv = (TextView) convertView.findViewById(R.id.item_item_charge_id);
                temp.statusTv = (TextView) convertView.findViewById(R.id.item_item_charge_status);
                temp.chargeBt = (TextView) convertView.findViewById(R.id.goto_charge_bt);
                temp.fitemStatusTv = (TextView) convertView.findViewById(R.id.item_item_fitem_status);
                convertView.setTag(temp);
            } else {
                temp = (ItemTemp) convertView.getTag();
            }
            final StationItemInfo info = mlist.get(position);
            if (info != null) {
                temp.noTv.setText("桩号：" + info.no);
                String statusText;
                Drawable rightDrawable = null;
                // Status mapping: 0 is unknown, 1 is idle, 2 to 6 are occupied, 10 is a fault, and
                // any other value (7 to 9, 11 and up, or negative) is shown as network
                // disconnected. Only status 1 gets the normal charge icon; every other status gets
                // the busy icon.
                if (info.status == 0) {
                    statusText = "未知";
                    Drawable topDrawable = getResources().getDrawable(R.drawable.icon_station_item_charge_bussy);
                    temp.chargeBt.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                } else if (info.status == 1) {
                    statusText = "空闲";
                    // `rightDrawable` is never assigned, so this call clears any end drawable on
                    // the status text.
                    temp.statusTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                    Drawable topDrawable = getResources().getDrawable(R.drawable.icon_station_item_charge);
                    temp.chargeBt.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                } else if (info.status >= 2 && info.status <= 6) {
                    statusText = "占用";
                    temp.statusTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                    Drawable topDrawable = getResources().getDrawable(R.drawable.icon_station_item_charge_bussy);
                    temp.chargeBt.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                } else if (info.status == 10) {
                    statusText = "故障";
                    temp.statusTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                    Drawable topDrawable = getResources().getDrawable(R.drawable.icon_station_item_charge_bussy);
                    temp.chargeBt.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                } else {
                    statusText = "网络断开";
                    Drawable topDrawable = getResources().getDrawable(R.drawable.icon_station_item_charge_bussy);
                    temp.chargeBt.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                }
                temp.statusTv.setText("状态：" + statusText);

                Drawable typeDrawable = null;
                // Type 1 is fast charging and type 2 is slow charging; both set an icon. Type 0
                // leaves `typeDrawable` null, so the icon set below clears the end drawable.
                switch (info.type) {
                    case 0:
                        temp.fitemStatusTv.setText("未知");
                        break;
                    case 1:
                        temp.fitemStatusTv.setText("快充");
                        typeDrawable = getResources().getDrawable(R.drawable.icon_charge_station_fast);

                        break;
                    case 2:
                        temp.fitemStatusTv.setText("慢充");
                        typeDrawable = getResources().getDrawable(R.drawable.icon_charge_station_man);
                        break;
                }
                temp.fitemStatusTv.setCompoundDrawablesWithIntrinsicBounds(null, null, typeDrawable, null);
            }
            return convertView;
        }

        /**
         * View holder kept in the row tag, so a recycled row does not repeat its findViewById
         * lookups.
         */
        public class ItemTemp {
            TextView noTv;
            TextView statusTv;
            TextView chargeBt;
            TextView fitemStatusTv;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the charge action request are handled here.
        if (requestCode == 0x00B) {
            if (resultCode == Activity.RESULT_OK) {
                // A completed action is passed up to whoever opened this list, and the list
                // closes.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Anything other than OK reloads from the first page, since the point states may
                // have changed.
                page = 1;
                if (lv != null) {
                    lv.startRefreshing();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen becomes visible, for example on return from the scanner;
        // `lv` is null-checked in case init has not set it up.
        if (lv != null) {
            lv.startRefreshing();
        }
    }
}
