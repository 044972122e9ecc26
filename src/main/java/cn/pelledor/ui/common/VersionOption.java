/*
 * Checks the server for a newer app version and walks the user through the update. showVersion
 * requests version info with token 23, compares the returned version with the installed one, and
 * either reports up to date or shows a dialog with the change notes; accepting downloads the APK
 * to a fixed path and opens the installer. Outcomes reach the caller as Message.what codes through
 * the supplied Handler.Callback, invoked directly rather than posted.
 */
package cn.pelledor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.network.http.FileCallBack;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *版本检查与更新
 *
 */
public class VersionOption {
	/**
	 * Latest version string and change notes from the last successful check, shared statics
	 * overwritten on each call.
	 */
	static String ver = "1";
	static String content = "";
	/**
	 * Static so the button and download callbacks can reach the dialog once it has been assigned.
	 */
	static Dialog updateDialog =null;
	
	public static int CODE_HAS_NEW = 2;
	public static int CODE_HAS_NO = 3;
	public static int CODE_HAS_CANCEL = 4;
	public static int CODE_HAS_ERROR = 5;
	
	
	public static void showVersion(final Context context,final Handler.Callback callback)
	{
		GApp.instance().getWtHttpManager().getVersion(new UICallBack() {
			@Override
			public void onSuccessful(ResultData resultData, int taskId, int token) {
				// Only the response carrying this request's token 23 is handled; a failed result
				// or another token leaves the callback uncalled.
				if(token==23&&resultData!=null&&resultData.isSuccess())
				{
					try {
						JSONObject obj = new JSONObject(resultData.getDataStr());
						if(obj!=null&&obj.has("data"))
						{
							obj = obj.optJSONObject("data");
							ver = obj.optString("ver");
							PrefManager.setPrefString("ver", ver);
							content = obj.optString("change");
							
							// Turns literal backslash-n sequences in the change text into real
							// line breaks.
							content = content.replace("\\n", "\n");
							final String apkUrl = obj.optString("url");
							
							String currentVer = Utils.getBaseAppVersionName(context);
							// The dialog appears only when the installed version is strictly
							// older, e.g. installed 1.9 against server 1.10 gives -1.
							if(compareVersion(currentVer, ver)<0)
							{
								final View view = LayoutInflater.from(context).inflate(R.layout.view_version, null);
								final TextView contentTv = (TextView)view.findViewById(R.id.tv_version_content);
								contentTv.setText(content);
								// After layout, if the notes are at least 3/5 of the screen tall,
								// the scroll area is capped to that height and 4/5 of the screen
								// width; on a 1920-pixel-tall screen the cap is 1152.
								contentTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										ScrollView scroll = (ScrollView)view.findViewById(R.id.view_scroll);
										LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)scroll.getLayoutParams();
										int height = contentTv.getMeasuredHeight();
										if(height>=Global.screenHeight*3/5)
										{
											lp.height = Global.screenHeight*3/5;
											lp.width = Global.screenWidth*4/5;
											scroll.setLayoutParams(lp);
										}
									}
								});
								updateDialog = OptionDialog.showCustomViewDialog(context, "发现新版本，是否要升级？", view,"确定","取消",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// CODE_HAS_NEW is reported as soon as the user accepts,
										// before the download has even begun.
										updateDialog.dismiss();
										Message m = new Message();
										m.what = CODE_HAS_NEW;
										callback.handleMessage(m);
										
										final CustomeProgressDialog dialog = new CustomeProgressDialog(context);
										dialog.showProgress(context, "正在下载...");
										// Token 11 tags this download, which is written to
										// evcharge.apk under Global.PHOTO_PATH.
										GApp.instance().getWtHttpManager().downloadFile(new FileCallBack() {
											
											@Override
											public void onSuccessful(ResultData resultData, int taskId, int token) {
												if (dialog != null) {
													dialog.dismiss();
												}
												// Token 11 means the APK arrived: the installer
												// opens on a file URI with request code 12, which
												// needs context to be an Activity because of the
												// cast.
												if (token == 11) {
													Intent apkIntent = new Intent();
													apkIntent.setAction(
															android.content.Intent.ACTION_VIEW);
													apkIntent.setDataAndType(Uri.parse("file://"
															+ Global.PHOTO_PATH
															+ "/evcharge.apk"),
															"application/vnd.android.package-archive");
													apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													((Activity) context)
															.startActivityForResult(
																	apkIntent, 12);
												} else if (token == 12) {
													updateDialog.dismiss();
													((Activity) context).finish();
												}
											}

											@Override
											public void onProgressUp(int progress, long size, int token) {
												
											}

											@Override
											public void onNetError(int responseCode, String errorDesc, int token) {
												// Download failure or cancel closes both dialogs
												// without notifying the callback.
												dialog.dismiss();
												updateDialog.dismiss();
											}

											@Override
											public void onCancel(int progress, long size, long len, int token) {
												dialog.dismiss();
												updateDialog.dismiss();
											}

											@Override
											public void onCancel(int token) {
												dialog.dismiss();
												updateDialog.dismiss();
											}
										}, Global.PHOTO_PATH + "/evcharge.apk", apkUrl,
												11);
										
										
									}
								},new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Declining reports CODE_HAS_CANCEL and closes the dialog;
										// no download starts.
										Message m = new Message();
										m.what = CODE_HAS_CANCEL;
										callback.handleMessage(m);
										updateDialog.dismiss();
									}
								});
							}
							else
							{
								Message m = new Message();
								m.what = CODE_HAS_NO;
								callback.handleMessage(m);
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged; the caller gets no message.
						e.printStackTrace();
					}
				}
			}
			
			

			@Override
			public void onNetError(int responseCode, String errorDesc, int token) {
				// A failed version request shows a toast and reports CODE_HAS_ERROR.
				ToastUtil.showShort("请检查网络！");
				Message m = new Message();
				m.what = CODE_HAS_ERROR;
				callback.handleMessage(m);
			}
			
			@Override
			public void onCancel(int token) {
				Message m = new Message();
				m.what = CODE_HAS_CANCEL;
				callback.handleMessage(m);
			}
		}, 23);
		
	}
	
	/**
	 * Compares two version names part by part as numbers, so "1.9" comes before "1.10". A missing
	 * part counts as 0, and each part is read up to its first non-digit.
	 */
	public static int compareVersion(String a, String b)
	{
		// Splits on literal dots, so "1.2.3" yields three parts; the loop runs to the longer
		// array, making "2.0" and "2" equal.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			int c = Long.compare(versionPart(x, i), versionPart(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
	private static long versionPart(String[] parts, int i)
	{
		// Drops everything from the first non-digit, so "3beta" reads as 3 and "rc1" as 0; a digit
		// run too large for a long makes parseLong throw.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*$", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
	
}
