/*
 * Shows the About screen. It sets the title and a version label taken from Utils.getVersionName,
 * then routes taps through onClick: back closes the screen, the terms item opens inside the app's
 * WebActivity, and the site item goes to an external viewer.
 */
package cn.pelledor.ui.more;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.ui.common.WebActivity;
import cn.pelledor.util.Utils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutme);
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("关于");
		findViewById(R.id.tv_terms).setOnClickListener(this);
		((TextView) findViewById(R.id.item_ver)).setText("版本："+Utils.getVersionName(this));
		findViewById(R.id.url_site).setOnClickListener(this);
	}

	public static void startAboutActivity(Context c) {
		c.startActivity(new Intent(c, AboutActivity.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_terms:
			String url = "http://www.voltspot.example/app/terms.html";
			// Terms open inside the app, in WebActivity, with a title passed along.
			WebActivity.startWebActivity(this, url, "使用协议");
			break;
		case R.id.include_back:
			this.finish();
			break;
		case R.id.url_site:
			// The site opens through ACTION_VIEW, so the system picks an outside app to handle the
			// link.
			Intent site=new Intent(Intent.ACTION_VIEW);
			site.setData(Uri.parse("http://www.voltspot.example"));
			startActivity(site);
			break;
		default:
			break;
		}
	}
}
