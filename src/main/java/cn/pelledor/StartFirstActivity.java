/*
 * Shows a first-run guide of four full-page images in a ViewPager, with a row of dots marking the
 * current page. A go button on the last page and a skip text on the others both save the current
 * version name under "version" and open SplashActivity. StartUpActivity compares against that
 * saved name to decide whether to show the guide again. The class also builds a WeChat share
 * request and logs the response codes it gets back.
 */
package cn.pelledor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.SplashActivity;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.Utils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class StartFirstActivity extends BaseActivity implements View.OnClickListener,
IWXAPIEventHandler
{
	ViewPager viewPager ;
	View goBt ;
	View dotView1;
	View dotView2;
	View dotView3;
	View dotView4;
	View lastView;
    
	StartViewPageAdapter adapter ;
	
	/**
	 * Drawable ids, one per page; the adapter's page count is this list's size.
	 */
	ArrayList<Integer> data = new ArrayList<Integer>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
        
		initStartView();
	}

	private void initStartView(){
		viewPager = (ViewPager)findViewById(R.id.viewpage);
		
		goBt = findViewById(R.id.bt_go);
		
		goBt.setOnClickListener(this);
		findViewById(R.id.tv_jump).setOnClickListener(this);
		
		data.add(R.drawable.sp1);
		data.add(R.drawable.sp2);
		data.add(R.drawable.sp3);
		data.add(R.drawable.sp4);
		
		adapter = new StartViewPageAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position)
			{
				// Every selection first restores the default (go hidden, skip shown); only page 3
				// swaps them.
				goBt.setVisibility(View.INVISIBLE);
				findViewById(R.id.tv_jump).setVisibility(View.VISIBLE);
				View dot = dotView1 ;
				switch (position) {
				case 0:
					dot = dotView1 ;
					break;
				case 1:
					dot = dotView2 ;
					break;
				case 2:
					dot = dotView3 ;
					break;
				case 3:
					dot = dotView4 ;
					goBt.setVisibility(View.VISIBLE);
					findViewById(R.id.tv_jump).setVisibility(View.INVISIBLE);
					break;
				// Any position beyond 3 falls back to the first dot.
				default:
					dot = dotView1 ;
					break;
                    
				}
				updatePageDot(dot);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				
			}
		});
		
		dotView1 = findViewById(R.id.index_view_dot1);
		// The first dot starts selected so page 0 is marked before any page change.
		lastView = dotView1 ;
		dotView1.setSelected(true);
		dotView2 = findViewById(R.id.index_view_dot2);
		dotView3 = findViewById(R.id.index_view_dot3);
		dotView4 = findViewById(R.id.index_view_dot4);
	}
	
	/**
	 * Moves the selected state from the previous dot to v, so only one dot is lit.
	 */
	private void updatePageDot(View v) {
		if (lastView != null) {
			lastView.setSelected(false);
		}
		v.setSelected(true);
		lastView = v;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		// Both views fall through to the same action.
		case R.id.bt_go:
		case R.id.tv_jump:
			String ver = Utils.getVersionName(this);
			// Saving the version makes StartUpActivity find no newer version next launch, so the
			// guide stays hidden until the version name goes up.
			PrefManager.setPrefString("version", ver);
            
			startActivity(new Intent(this,SplashActivity.class));
			// Finishing takes the guide off the back stack, so back from the splash does not
			// return here.
			finish();
			break;
            

		default:
			break;
		}
	}

	public class StartViewPageAdapter extends PagerAdapter {

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (getCount()>0) {
				((ViewPager)container).removeView((View) object);
			}
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflated view is added to the container and returned as the page key, which
			// isViewFromObject then matches by identity.
			View conView = LayoutInflater.from(StartFirstActivity.this).inflate(R.layout.view_start,null);
			ImageView img = (ImageView) conView.findViewById(R.id.view_img);
			img.setImageResource(data.get(position));
			container.addView(conView);
            
			return conView;
		}
		
	}
	
	
	////////////// 微信分享相关 ////////////////
	private IWXAPI wxApi;

    
    /**
     * Builds an image message for the WeChat timeline scene. The current time in milliseconds
     * becomes the transaction id, so a response can be matched to its request.
     */
    private void share(){
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.description = "分享。。。。";
        WXImageObject img = new WXImageObject();
        img.imageUrl = "http://sports.cnr.cn/pictures/photos/20150122/W020150122360691351247.jpg" ;
        msg.mediaObject = img;
        msg.title = "分享" ;
        WXTextObject textObj = new WXTextObject();
        textObj.text = "这是text" ;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        

        wxApi.sendReq(req);
    }
    

    @Override
    public void onReq(BaseReq arg0) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logs the result code; every listed case leaves it at that.
        LogUtil.show("req", "resp.errCode:"+resp.errCode+",resp.errStr:"+resp.errStr, 1);
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            break;
        case BaseResp.ErrCode.ERR_SENT_FAILED:
            break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            break;
        }
    }
    ////////////// 微信分享相关 ////////////////
    
}
