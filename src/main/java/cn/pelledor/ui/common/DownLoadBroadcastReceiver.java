/*
 * Reacts to system download broadcasts: when a finished download matches the id saved under the
 * "downloadid" preference, it looks up the file's local URI and starts the package installer on
 * it. Notification clicks are received but do nothing.
 */
package cn.pelledor.ui.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.util.LogUtil;

public class DownLoadBroadcastReceiver extends BroadcastReceiver {

	  public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
	            //下载完成
	        	 long downloadid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	        	 // Both ids default to 0 when missing; only the download this app recorded goes on
	        	 // to install.
	        	 long id = PrefManager.getPrefLong("downloadid", 0);
	        	 LogUtil.show("down");
	        	 if(id==downloadid)
	        	 {
		        	    DownloadManager.Query query = new DownloadManager.Query();  
				        query.setFilterById(downloadid);  
				          
				        // The query is filtered to that one id, so the loop below normally sees a
				        // single row.
				        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);  
				        Cursor c = dm.query(query); 
				          if(c!=null && c.getCount()>0)
				          {  
				            while(c.moveToNext()){  
				            	String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					          	 Intent  installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					          	 installIntent.setData(Uri.parse(uriString));
					          	 // Needed because a receiver's context is not an activity, so the
					          	 // installer must start in a new task.
					          	 installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					          	 context.startActivity(installIntent);
				              }  
				          }
				          // Closed whenever a cursor came back, including when it had no rows.
				          if(c!=null)
				          {
				        	  c.close();
				          }
	        	 }
	        }
		  else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED))
		  {
				  //这里可以取得下载的id  
		  }
	 }
}
