/*
 * Runs the startup screen: scales the background so it covers the screen while keeping its aspect
 * ratio, slides the top image down, and 600 ms later slides the bottom image up. 600 ms after the
 * bottom animation ends, it opens the main activity and finishes itself.
 */
package cn.pelledor.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.MainActivity;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.util.DensityUtil;

/**
 * 程序启动动画
 */
public class SplashActivity extends BaseActivity{
	ImageView topView, bottomView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ImageView bg = (ImageView)findViewById(R.id.splash_bg);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro2);
		// Height-to-width ratio of the image, compared against the same ratio of the screen.
		float imageRatio = (float)bitmap.getHeight() / bitmap.getWidth();
		int screenHeight = Global.screenHeight;
		int screenWidth = Global.screenWidth;
		float screenRatio = (float)screenHeight / screenWidth;
		ViewGroup.LayoutParams lp = bg.getLayoutParams();
		// Fits the side that still leaves the screen covered: an image of 1000x1500 (ratio 1.5) on
		// a 1080x2160 screen (ratio 2.0) gets height 2160 and width 1440.
		if(screenRatio > imageRatio){
			lp.height = screenHeight;
			lp.width = (int)(screenHeight / imageRatio);
		}else{
			lp.width = screenWidth;
			lp.height = (int)(screenWidth * imageRatio);
		}
		bg.setLayoutParams(lp);
		topView = (ImageView)findViewById(R.id.iv_splash_top);
		animationTo(topView, 0);
		bottomView = (ImageView)findViewById(R.id.iv_splash_bottom);
		
		// Starts the bottom slide 600 ms after the top slide has begun.
		GApp.instance().getAppHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				animationTo(bottomView, 1);
			}
		}, 600);
	}
	
	/**
	 * 播放动画
	 * @param view 执行动画的控件
	 * @param flag 0是从上到下，1是从中间到上
	 */
	private void animationTo(View view, final int flag){
		Animation animation = null;
		if(flag == 0){
			// Moves from 50 dp above the start to a quarter screen plus 50 dp below it; with a
			// 1920 px screen and 50 dp equal to 150 px, that is -150 to 630 px.
			animation = new TranslateAnimation(0, 0,
					-DensityUtil.dip2px(50.0f),
					Global.screenHeight / 4 + DensityUtil.dip2px(50.0f)); 
		}else{
			// Rises by 3/10 of the screen height, e.g. 576 px on a 1920 px screen.
			animation = new TranslateAnimation(0, 0, 0, -Global.screenHeight * 3 / 10);
		}
		animation.setDuration(1000);
		animation.setFillEnabled(true);
		// Keeps each image at its end position after the animation.
		animation.setFillAfter(true);
		view.setAnimation(animation);
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Only the bottom slide (flag 1) leads on to the main screen.
				if(flag == 1){
					GApp.instance().getAppHandler().postDelayed(new Runnable(){
						@Override
						public void run() {
							MainActivity.startMainActivity(SplashActivity.this);
							SplashActivity.this.finish();
						}
					}, 600);
				}
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
	}
}
