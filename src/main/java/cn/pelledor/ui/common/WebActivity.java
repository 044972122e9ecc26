/*
 * Web page viewer: startWebActivity passes a URL and title as extras, and onCreate sets up the
 * header and WebView before loading the URL.
 */
package cn.pelledor.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;

public class WebActivity extends BaseActivity implements View.OnClickListener{
	private String url ,title;
	private WebView web;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		init();
		// Nothing loads when the url extra is missing.
		if(url!=null&&web!=null)
		{
			web.loadUrl(url);
		
		}
		
		
		
	}
	
	private void init()
	{
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		// A null or empty title hides the title view rather than showing blank text.
		if(title!=null&&!"".equals(title))
		{
			((TextView)findViewById(R.id.include_title)).setText(title);
		}
		else
		{
			((TextView)findViewById(R.id.include_title)).setVisibility(View.INVISIBLE);
		}
		
		web = (WebView) findViewById(R.id.web);
		web.setWebChromeClient(new WebChromeClient());
		// Caching is turned off, so each load fetches fresh from the network.
		web.getSettings().setAppCacheEnabled(false);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Links followed inside the page load in this same WebView rather than leaving the
		// activity.
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
	}
	
	public static void startWebActivity(Context c, String url,String title)
	{
		Intent it = new Intent(c, WebActivity.class);
		it.putExtra("url", url);
		it.putExtra("title", title);
		c.startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header's back button closes the activity.
		case R.id.include_back:
			finish();
			break;
		default:
			break;
		}
	}
}
