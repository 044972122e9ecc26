/*
 * Routes each launch: when the installed version name is newer than the one saved after the guide,
 * the guide opens, otherwise the splash screen does. The activity then finishes, so it never stays
 * on the back stack.
 */
package cn.pelledor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.pelledor.base.BaseActivity;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.SplashActivity;
import cn.pelledor.ui.common.VersionOption;
import cn.pelledor.util.Utils;

public class StartUpActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        String savedVer = PrefManager.getPrefString("version", "0") ;
        String now = Utils.getVersionName(this);
        // The version names are compared part by part as numbers. With nothing stored, "1.0" > "0"
        // and the guide shows. "1.10" compares greater than "1.9".
        if(VersionOption.compareVersion(now, savedVer)>0){
            startActivity(new Intent(this,StartFirstActivity.class));
        }else{
            startActivity(new Intent(this,SplashActivity.class));
        }
        
        finish();
        
	}
    
	/**
	 * Entry point other screens use to rerun this launch check.
	 */
	public static void startUp(Context context){
        
		Intent intent = new Intent(context,StartUpActivity.class);
		context.startActivity(intent);
	}
}
