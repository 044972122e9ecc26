/*
 * Lets the user pick a city from a server-supplied list and returns RESULT_OK, with the choice
 * stored in preferences under "cityid" and "city_name" rather than in the result intent. onCreate
 * builds the views, including a list header whose hot-city block is filled in later, and then
 * requests all cities with token 24. onSuccessful parses the reply, builds the hot rows and fills
 * cityList, which the adapter shares by reference. The side bar jumps the list to a letter group.
 * The search box swaps the adapter's list for a filtered copy, or back to cityList when it is
 * empty.
 */
package cn.pelledor.ui.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.SortCityInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.CityParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.common.indexlistview.ClearEditText;
import cn.pelledor.ui.common.indexlistview.SideBar;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Comparator;

public class CityActivity extends BaseActivity implements View.OnClickListener, UICallBack{

	 private TextView indexListViewDialog;
	 private SideBar indexListViewSidebar;
	 private ClearEditText searchEditText;
	 private ListView listView;
	 
	 /**
	  * Built over cityList itself, so adding to cityList and calling notifyDataSetChanged is
	  * enough to show new cities while no search filter is active.
	  */
	 private CityListAdapter adapter;
	 
	 //下面初始化这个cityList.
	 private ArrayList<SortCityInfo> cityList = new ArrayList<SortCityInfo>(); 
	 
	 String selectCity = "";//当前定位城市
	 
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_city);
		 
		 // initView must run first because it creates the header and adapter that onSuccessful
		 // later fills when the reply to initData's request arrives.
		 initView();
		 initData();
	 }
	 
	 private void initView(){
		 
		 selectCity = getIntent().getStringExtra("city");
		 // selectCity only marks the selected row in the adapter; it does not drive the data
		 // request. A caller that passes no city gets shantou marked.
		 if(selectCity == null){
			 selectCity = "shantou";
		 }
		 findViewById(R.id.include_back).setOnClickListener(this);
		 findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		 findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		 ((TextView)findViewById(R.id.include_title)).setText("选择城市");
		 ((TextView)findViewById(R.id.currentCityTextView)).setText(PrefManager.getPrefString(Global.KEY_CURRENT_CITY, "汕头"));
		 findViewById(R.id.currentCityTextView).setOnClickListener(this);	
		 indexListViewDialog = (TextView) findViewById(R.id.indexListViewDialog);
		 indexListViewSidebar = (SideBar) findViewById(R.id.indexListViewSidebar);
		 searchEditText = (ClearEditText) findViewById(R.id.searchEditText);
		 listView = (ListView) findViewById(R.id.city_listView);
		 
		 // The header is added before setAdapter, which older Android releases require for
		 // addHeaderView. It shifts every adapter row down by one list position.
		 addHeadView();
		 adapter = new CityListAdapter(this, cityList);
		 // Marks the row whose cityNamePinYin equals selectCity.
		 adapter.setCurrentCityPy(selectCity);
		  
		 //设置滚动监听
		 listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		 //设置点击事件
		 listView.setOnItemClickListener(onItemClickListener);
		 //添加数据适配器
		 listView.setAdapter(adapter);
		 
		 //对应Dialog显示
		 indexListViewSidebar.setTextView(indexListViewDialog);
		 
		 // Maps a touched letter to the first adapter row of that group and adds the header count,
		 // since ListView positions include the header. With one header and the first B city at
		 // adapter index 3, the list selects position 4. The # entry scrolls to the very top, and
		 // a letter with no cities (-1) leaves the list where it is.
		 indexListViewSidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				if(!s.contains("#")){
					//该字母首次出现的位置
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						listView.setSelection(position + listView.getHeaderViewsCount());
					}
				}else{
					listView.setSelection(0);
				}
			}
		});
		 
	 
		// Filters on every change, including a deletion that empties the box, which restores the
		// full list.
		searchEditText.addTextChangedListener(new TextWatcher() {
					
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterDataByKeyStr(s.toString());
			}
				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				 
			}
				
			@Override
			public void afterTextChanged(Editable s) {
				 
			}
		});
	 }
	 
	  
	 private void initData(){
		 //加载等待提示
		 showProgressDialog("获取数据中...");		 
		 // The reply is matched by token 24 in onSuccessful, and both onSuccessful and onNetError
		 // dismiss the progress dialog.
		 GApp.instance().getWtHttpManager().getAllCity(CityActivity.this, 24);
	 }
	 
	 /**
	  * Replaces the adapter's list with the cities matching filterStr. A filter no longer than
	  * cityNameCnShort is prefix-matched against cityNameCnShort or cityNameCn. A longer one is
	  * searched anywhere in cityNameCn, ignoring case. For example, a three-character filter
	  * checked against a city whose short name has two characters uses the substring test.
	  */
	 private void filterDataByKeyStr(String filterStr){
		 
		 ArrayList<SortCityInfo> filterDataList = new ArrayList<SortCityInfo>();
		 /*clear*/
		 if(TextUtils.isEmpty(filterStr)){
			 filterDataList = cityList;
			// root stays null until refreshHot has run, so the hot block is only shown or hidden
			// once the city list has arrived.
			if(root != null)
				root.setVisibility(View.VISIBLE);
		 }else{
			 /*搜索*/
			if(root != null)
				root.setVisibility(View.GONE);
	         filterDataList.clear();
	         for(SortCityInfo city : cityList){
	        	 /*显示前缀*/
	        	 if(!StringUtil.isEmptyString(filterStr) && filterStr.length()
	     			<= city.cityNameCnShort.length()){
		        	 if(city.cityNameCnShort.startsWith(filterStr) ||
		        		city.cityNameCn.startsWith(filterStr)){
		        		 filterDataList.add(city);
		        	 }
	        	 }else{
	        		 if(city.cityNameCn.toLowerCase().indexOf(filterStr.toLowerCase()) != -1){
		        		 filterDataList.add(city);
		        	 }
	        	 }
	         }
		 }
		 adapter.refreshView(filterDataList);  
	 }
	 
	 @Override
	 public void onClick(View v) {
		 switch (v.getId()) {
		 
		 case R.id.include_back:
			 onBackPressed();
			 break;
		 // Picking the located city stores cityid 0 and the name saved under KEY_CURRENT_CITY,
		 // using the same default as the label, so the caller reads it like any other choice.
		 case R.id.currentCityTextView:
		 {
			 //切换到当前城市
			 PrefManager.setPrefInt("cityid", 0);
			 String currentCity = PrefManager.getPrefString(Global.KEY_CURRENT_CITY, "汕头");
			 PrefManager.setPrefString("city_name", currentCity);
			 // The result carries no intent data; the caller must read the choice from
			 // preferences.
			 setResult(RESULT_OK);
			 onBackPressed();
		 }
			 break;
		 
		  default:
			break;
		  }
	 }
	
	 //点击某个城市
	 private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		 // Uses id rather than cposition because ListView wraps the adapter when a header exists.
		 // The wrapper reports -1 for the header and the adapter's own id, here its list index,
		 // for city rows. With one header, tapping the first city gives cposition 1 but id 0. That
		 // id indexes adapter.getList(), which is the filtered list while a search is active.
		 public void onItemClick(AdapterView<?> parent,final View view,int cposition,long id) {
			 //点击一个城市了
			 int position = (int)id;
			 if(position>=0){
				 SortCityInfo info = adapter.getList().get(position);
				 if(info != null){
					 adapter.setCurrentCityPy(info.cityNamePinYin);
					 adapter.notifyDataSetChanged();
					 PrefManager.setPrefInt("cityid", info.farea_id);
					 PrefManager.setPrefString("city_name", info.cityNameCn);
					 setResult(RESULT_OK);
					 onBackPressed();
				 }
			 }
		 }
	 };
	 
	 //自定义比较器：比较两组数据的热门排序 False 0、True 1 热门默认0
	 public class CityComparator implements Comparator<SortCityInfo>{

		/**
		 * Puts hot cities (fhot 1) before others (fhot 0). For lhs 0 and rhs 1 it returns 1, so
		 * lhs sorts after rhs.
		 */
		@Override
		public int compare(SortCityInfo lhs, SortCityInfo rhs) {
			return rhs.fhot - lhs.fhot;
		}
	 }
	 
	 
	 @Override
	 public void onCancel(int token) {
	 }

	 @Override
	 public void onSuccessful(ResultData resultData, int taskId, int token) {
	 	// Dismissed before the token check, so any reply clears the progress dialog.
	 	dismissDialog();
	 	switch (token) {
		 case 24:
		 {
		 	 //城市解析
			 if(resultData != null){
				 if(resultData.isSuccess()){
					 CityParser p = (CityParser)resultData.inflater();
					 p.parser(resultData.getDataStr());
					 ArrayList<SortCityInfo> cities = p.cities;
					 // An empty or missing list, like a failed reply, leaves both the hot block
					 // and cityList untouched.
					 if(cities != null && cities.size() > 0){
						 //加入热门城市列表
						 hots.clear();
						 // hots is cleared first and refilled with the fhot 1 cities, so its
						 // indexes match the tags that refreshHot gives the rows.
						 for(int i=0;i<cities.size();++i){
							 SortCityInfo city = cities.get(i);
							 if(city.fhot == 1){
								 hots.add(city);
							 }
						 }
						 
						 refreshHot();
						 // cityList is appended to, not replaced; the request is made only from
						 // onCreate.
						 cityList.addAll(cities);
						 adapter.notifyDataSetChanged();
					 }
				 }
			 }
		 }	
		 break;
		 default:
		   break;
	    }
  	}
	
     /**
      * Hot cities in server order; each hot row's tag is its index in this list.
      */
     ArrayList<SortCityInfo> hots = new ArrayList<SortCityInfo>();
     //下面是城市头视图区域，填充热门城市
     LinearLayout root = null;
     /**
      * Inflated once by addHeadView; refreshHot looks up the hot_view container inside it, so it
      * needs addHeadView to have run.
      */
     View header = null;
     //刷新热门城市
     private void refreshHot(){
    	//热门城市
    	root = ((LinearLayout)header.findViewById(R.id.hot_view));
     	// Each hot city gets a row built from the city list item layout with its check mark
     	// hidden. Only the first row shows the 热门 label, so the block reads as one group. Rows are
     	// appended to hot_view.
     	if(hots != null && hots.size() > 0){
     		//添加布局
     		for(int i=0;i<hots.size();++i){
             	final View child = LayoutInflater.from(CityActivity.this).inflate(R.layout.item_city_list_item, null);
             	((TextView)child.findViewById(R.id.cityTextView)).setText(hots.get(i).cityNameCn);
             	child.findViewById(R.id.selectedImageView).setVisibility(View.INVISIBLE);
             	TextView titleTv = (TextView)child.findViewById(R.id.indexTextView);
             	if(i == 0){
             		titleTv.setText("热门");
             		titleTv.setVisibility(View.VISIBLE);
             	}else{
             		titleTv.setVisibility(View.GONE);
             	}
             	
             	child.setId(i);
             	// The row index is stored as the tag, and the click handler reads it back to find
             	// the city in hots.
             	child.setTag(i);
             	child.setOnClickListener(new View.OnClickListener() {
     				
     				@Override
     				public void onClick(View v) {
     					if(v.getTag() != null){
     						int pos = (Integer)v.getTag();
     						SortCityInfo info = hots.get(pos);
     						if(info != null){
     							PrefManager.setPrefInt("cityid", info.farea_id);
         						PrefManager.setPrefString("city_name", info.cityNameCn);
         						setResult(RESULT_OK);
         						onBackPressed();
     						}
     					}
     				}
     			});
             	
             	root.addView(child);
     		}
     	}
     }
	 
     private void addHeadView(){
    	header = LayoutInflater.from(this).inflate(R.layout.view_city_header, null);
    	// Prevents a second header if this is called again.
    	if(listView.getHeaderViewsCount() == 0)
    		listView.addHeaderView(header);
     }

	 @Override
	 public void onNetError(int responseCode, String errorDesc, int token) {
	 	// Leaves the list empty.
	 	dismissDialog();
	 	ToastUtil.showShort("请连接网络！");
 	}
	 
	 /**
	  * Starts the picker for a result under requestCode, passing defaultCity as the row to mark. A
	  * null defaultCity falls back to shantou in initView.
	  */
	 public static void startCityActivity(Activity activity,String defaultCity,int requestCode){
		 Intent it = new Intent(activity,CityActivity.class);
		 it.putExtra("city", defaultCity);
		 activity.startActivityForResult(it, requestCode);
	 } 
}
