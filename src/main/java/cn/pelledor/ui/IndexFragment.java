/*
 * Builds the home screen: three buttons open charge-related screens, and a pager rotates ad pages
 * above a row of up to seven dots. On view creation it requests ads from the server, fills
 * newsList with placeholder pages, then swaps in any ads parsed from the cached ads file. A
 * successful server reply is written to that same file and reloaded through getLocalAdData, so
 * server data reaches the pager only through the file. A Timer advances currentId every five
 * seconds and posts to a Handler that moves the pager, while onPageSelected keeps currentId and
 * the highlighted dot in step.
 */
package cn.pelledor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.entry.NewsInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ChargeStatusParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.ui.charge.ChargeStationListActivity;
import cn.pelledor.ui.charge.ChargeStatusActivity;
import cn.pelledor.ui.common.ScanActvity;
import cn.pelledor.util.FileUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IndexFragment extends BaseFragment implements View.OnClickListener, UICallBack {
	ViewPager vPager;
	ArrayList<NewsInfo> newsList = new ArrayList<NewsInfo>(); // 用于显示的广告信息
	/**
	 * Page count that the timer wraps on and that showDots uses; it starts at the three
	 * placeholders and becomes the cached ad count once a file is parsed.
	 */
	int currentNum = 3;
	
	/* 页面的小点 */
	View lastView, dotView1, dotView2, dotView3, dotView4, dotView5, dotView6, dotView7;
	/**
	 * Index of the page the timer moves to next; onPageSelected overwrites it, so a manual swipe
	 * makes rotation continue from the swiped-to page.
	 */
	int currentId = 0;
	TagPageAdapter adapter;
	Timer timer; // started with the view, cancelled when the view is destroyed
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
	 * setCurrentItem runs there rather than on the Timer thread.
	 */
	Handler update = new Handler(){
		public void handleMessage(Message msg){
			// The message carries nothing; currentId is read when the message is handled.
			vPager.setCurrentItem(currentId);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		initView(view);
		return view;
	}
	
	/**
	 * Order matters: getLocalAdData runs before the adapter exists, so it skips
	 * notifyDataSetChanged, and the adapter created afterwards reads the already filled newsList.
	 */
	private void initView(View v){
		v.findViewById(R.id.include_back).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView)v.findViewById(R.id.include_title)).setText("e车充电");
		v.findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		
		// 监听事件
		v.findViewById(R.id.tv_charge).setOnClickListener(this);
		v.findViewById(R.id.tv_scan).setOnClickListener(this);
		v.findViewById(R.id.tv_progress).setOnClickListener(this);
		
		// 顶部信息广告栏
		dotView1 = v.findViewById(R.id.index_view_dot1);
		// Seeding lastView with the first dot lets the first page change clear its highlight.
		lastView = dotView1;
		dotView1.setSelected(true);
		dotView2 = v.findViewById(R.id.index_view_dot2);
		dotView3 = v.findViewById(R.id.index_view_dot3);
		dotView4 = v.findViewById(R.id.index_view_dot4);
		dotView5 = v.findViewById(R.id.index_view_dot5);
		dotView6 = v.findViewById(R.id.index_view_dot6);
		dotView7 = v.findViewById(R.id.index_view_dot7);
		
		// 首页广告展示
		getAd(); // 从服务器获取信息
		// Placeholder pages keep the strip filled before any ads exist. getLocalAdData replaces
		// them when a cached file is present. A recreated view starts again from the placeholders.
		newsList.clear();
		// currentNum is a field, so on a recreated view this loop makes as many placeholders as
		// the last cached ad count rather than three.
		for(int i = 0; i < currentNum; ++ i){ // 添加初始状态的广告栏，显示指定的数量
			NewsInfo info = new NewsInfo();
			info.title = this.getResources().getString(R.string.index_tag1);
			info.info = this.getResources().getString(R.string.index_tag2);
			info.desc = this.getResources().getString(R.string.index_tag2);
			newsList.add(info);
		}
		getLocalAdData();
		// First tick after 5000 ms, then every 5000 ms, on the Timer's own background thread.
		timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				currentId ++;
				// Wraps the index: with currentNum 3, successive ticks give 1, 2, 0, 1 and so on.
				if(currentId >= currentNum){
					currentId = 0;
				}
				update.sendEmptyMessage(1);
			}
		}, 5000, 5000);
		vPager = (ViewPager)v.findViewById(R.id.index_show_tag); // viewpager的控件
		adapter = new TagPageAdapter();
		vPager.setAdapter(adapter);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int position) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageSelected(int position) {
				currentId = position;
				View dot = null;
				// Positions 0 to 6 map to the seven dots in order; any other position highlights
				// the first dot.
				switch(position){
				case 0:
					dot = dotView1;
					break;
				case 1:
					dot = dotView2;
					break;
				case 2:
					dot = dotView3;
					break;
				case 3:
					dot = dotView4;
					break;
				case 4:
					dot = dotView5;
					break;
				case 5:
					dot = dotView6;
					break;
				case 6:
					dot = dotView7;
					break;
				default:
					dot = dotView1;
					break;
				}
				updatePageDot(dot);
			}
		});
		vPager.setCurrentItem(0);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops further ticks once the view is gone, so the handler is no longer driven against
		// the old pager.
		timer.cancel();
	}
	
	/**
	 * 从服务器获取广告件信息
	 */
	private void getAd(){
		// Token 43 comes back in onSuccessful, where the case 43 branch picks out this reply.
		GApp.instance().getWtHttpManager().getAd(this, 43);
	}
	
	
	
	/**
	 * 更新选中的翻页小点
	 */
	private void updatePageDot(View v){
		// Null only if no dot was ever selected; otherwise the old highlight is cleared before the
		// new one is set.
		if(lastView != null){
			lastView.setSelected(false);
		}
		v.setSelected(true);
		lastView = v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_scan: // 扫描二维码
			ScanActvity.startScanActivity(this.getActivity());
			break;
		case R.id.tv_charge: // 充电
			startActivity(new Intent(getActivity(), ChargeStationListActivity.class));
			break;
		case R.id.tv_progress: // 充电过程
			ChargeStatusActivity.startActivity(getActivity());
			break;
		}
	}
	
	/**
	 * Shows the first num dots and hides the rest, e.g. num 4 leaves dots 1 to 4 visible and 5 to
	 * 7 gone; a num outside 1 to 7, such as 0, matches no case and leaves visibility unchanged.
	 */
	private void showDots(int num){
		switch(num){
		case 1:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.GONE);
			dotView3.setVisibility(View.GONE);
			dotView4.setVisibility(View.GONE);
			dotView5.setVisibility(View.GONE);
			dotView6.setVisibility(View.GONE);
			dotView7.setVisibility(View.GONE);
			break;
		case 2:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.GONE);
			dotView4.setVisibility(View.GONE);
			dotView5.setVisibility(View.GONE);
			dotView6.setVisibility(View.GONE);
			dotView7.setVisibility(View.GONE);
			break;
		case 3:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.VISIBLE);
			dotView4.setVisibility(View.GONE);
			dotView5.setVisibility(View.GONE);
			dotView6.setVisibility(View.GONE);
			dotView7.setVisibility(View.GONE);
			break;
		case 4:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.VISIBLE);
			dotView4.setVisibility(View.VISIBLE);
			dotView5.setVisibility(View.GONE);
			dotView6.setVisibility(View.GONE);
			dotView7.setVisibility(View.GONE);
			break;
		case 5:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.VISIBLE);
			dotView4.setVisibility(View.VISIBLE);
			dotView5.setVisibility(View.VISIBLE);
			dotView6.setVisibility(View.GONE);
			dotView7.setVisibility(View.GONE);
			break;
		case 6:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.VISIBLE);
			dotView4.setVisibility(View.VISIBLE);
			dotView5.setVisibility(View.VISIBLE);
			dotView6.setVisibility(View.VISIBLE);
			dotView7.setVisibility(View.GONE);
			break;
		case 7:
			dotView1.setVisibility(View.VISIBLE);
			dotView2.setVisibility(View.VISIBLE);
			dotView3.setVisibility(View.VISIBLE);
			dotView4.setVisibility(View.VISIBLE);
			dotView5.setVisibility(View.VISIBLE);
			dotView6.setVisibility(View.VISIBLE);
			dotView7.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * 读取本地保存的广告数据
	 */
	private void getLocalAdData(){
		// Same path that onSuccessful writes, so this also serves as the reload step after a
		// server reply.
		String resString = FileUtil.readFile(Global.DATA_AD_DIR + "/ads");
		// A missing or empty file keeps whatever pages newsList already holds.
		if(resString != null && !"".equals(resString)){
			ChargeStatusParser parser = new ChargeStatusParser();
			parser.parser(resString);
			ArrayList<NewsInfo> ads = parser.ads;
			// If parsing yields no list, the current pages and count stay as they are.
			if(ads != null){
				// For example, five parsed ads make the timer cycle 0 to 4 and show five dots.
				currentNum = ads.size();
				showDots(currentNum);
				newsList.clear();
				newsList.addAll(ads);
				// Null during initView; after a server reply it triggers a rebuild of every page.
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * One page per newsList entry; each page is inflated fresh whenever the pager asks for it.
	 */
	public class TagPageAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return newsList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE; // pages already shown are made again from the new list
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view only while the list still has entries.
			if(getCount() > 0){
				((ViewPager)container).removeView((View)object);
			}
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; the view is attached by addView below.
			View conView = LayoutInflater.from(getActivity()).inflate(R.layout.view_index, null);
			((TextView)conView.findViewById(R.id.view_index_title)).setText(newsList.get(position).title);
			((TextView)conView.findViewById(R.id.view_index_info)).setText(newsList.get(position).info);
			((TextView)conView.findViewById(R.id.view_index_desc)).setText(newsList.get(position).desc);
			ImageView iv = (ImageView)conView.findViewById(R.id.view_index_pic);
			// ImageLoader loads the url and sets the image on the view.
			if(newsList != null && newsList.get(position) != null){
				String imgUrl = newsList.get(position).url;
				ImageLoader.getInstance().displayImage(imgUrl, iv);
			}else{
				iv.setBackgroundResource(R.drawable.icon_index_tag_bg);
			}
			// The page view itself is returned as the key, which matches the identity test in
			// isViewFromObject.
			container.addView(conView);
			return conView;
		}
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		switch(token){
		case 43:
			// Only a successful reply with non-empty data replaces the cache; anything else keeps
			// the previous file.
			if(resultData != null && resultData.isSuccess()){
				String res = resultData.getDataStr();
				if(res != null && !"".equals(res)){
					// Saving first and then calling getLocalAdData means the pager shows exactly
					// what was written to the file.
					FileUtil.saveFile(Global.DATA_AD_DIR + "/ads", res);
					ChargeStatusParser parser = (ChargeStatusParser)resultData.inflater();
					getLocalAdData();
				}
			}
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
	}

	@Override
	public void onCancel(int token) {
	}
}
