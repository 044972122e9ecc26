/*
 * Builds the "More" tab: a list of items whose taps all go through one onClick switch. The options
 * are version check, cache clearing, feedback, phone dial, FAQ, store rating and About. The
 * new-version badge is refreshed by checkVersion on every onResume and whenever the fragment
 * becomes visible again. The shared dialog field holds the clear or phone dialog shown most
 * recently, so onBackPressed can dismiss it. Cache clearing first sizes the cache with getCache,
 * then deletes it on a background thread after the user confirms.
 */
package cn.pelledor.ui.more;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.common.VersionOption;
import cn.pelledor.ui.common.WebActivity;
import cn.pelledor.ui.my.SuggestActivity;
import cn.pelledor.util.FileUtil;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.StringUtil;
import cn.pelledor.util.ToastUtil;
import cn.pelledor.util.Utils;

import java.io.File;
import java.io.FileInputStream;

public class MoreFragment extends BaseFragment implements View.OnClickListener {
	TextView versionTv;
	/**
	 * Set by whichever of the clear or phone dialogs was shown last; its button handlers and
	 * onBackPressed dismiss it through this field.
	 */
	Dialog dialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_more, container, false);
		initView(view);
		return view;
	}

	private void initView(View v) {
		v.findViewById(R.id.include_back).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.include_title)).setText("更多");
		v.findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.item_about).setOnClickListener(this);
		v.findViewById(R.id.item_feedback).setOnClickListener(this);
		v.findViewById(R.id.item_tel).setOnClickListener(this);
		v.findViewById(R.id.item_version).setOnClickListener(this);
		v.findViewById(R.id.item_clear).setOnClickListener(this);
		v.findViewById(R.id.item_fqa).setOnClickListener(this);
		v.findViewById(R.id.item_cmt).setOnClickListener(this);
		versionTv = (TextView) v.findViewById(R.id.tv_version);
	}

	/**
	 * Shows the new-version badge when the installed version sorts before the stored "ver" value.
	 * A missing "ver" value counts as "1.0.0". The versions are compared part by part as numbers,
	 * so "1.9.0" sorts before "1.10.0".
	 */
	private void checkVersion() {
		// versionTv is assigned in initView, so the check does nothing until the view has been
		// built.
		if (versionTv != null) {
			String currentVer = Utils.getBaseAppVersionName(getActivity());
			String ver = PrefManager.getPrefString("ver", "1.0.0");
			if (VersionOption.compareVersion(currentVer, ver) < 0) {
				versionTv.setVisibility(View.VISIBLE);
			} else
				versionTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_version:
			showProgressDialog("检查版本");
			// The callback first closes the progress dialog; CODE_HAS_NEW does nothing further
			// here, and CODE_HAS_NO shows the up-to-date toast.
			VersionOption.showVersion(getActivity(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					dismissDialog();
					if (msg.what == VersionOption.CODE_HAS_NEW) {
					} else if (msg.what == VersionOption.CODE_HAS_NO) {
						ToastUtil.showShort("当前已是最新版本啦");
					}
					return false;
				}
			});
			break;
		case R.id.item_clear:
			// The first division is on ints and the second on floats: 3,500,000 bytes gives 3417,
			// then about 3.34, which StringUtil.getCast2 formats for the message.
			float fsize = getCache() / 1024 / 1024f;
			dialog = OptionDialog.showSingleDialog(getActivity(), null,
					"是否要清除缓存？\n 已缓存" + StringUtil.getCast2(fsize) + "M", "确认", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							dialog.dismiss();
							// Deletion runs off the UI thread, and the success toast below appears
							// at once, without waiting for it to finish.
							new Thread() {
								@Override
								public void run() {
									File bankFile = new File(Global.DATA_CACHE_DIR + "/" + "bank");
									File adFile = new File(Global.DATA_AD_DIR + "/" + "ads");
									// The whole photo folder is removed and then recreated empty.
									FileUtil.deleteFolder(Global.PHOTO_PATH);
									new File(Global.PHOTO_PATH).mkdirs(); // the update download and photos are saved in it
									bankFile.delete();
									adFile.delete();
								};
							}.start();
							ToastUtil.showShort("清除成功！");
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							dialog.dismiss();
						}
					});
			break;
		case R.id.item_feedback:
			SuggestActivity.startSuggestActivity(getActivity());
			break;
		case R.id.item_tel:
			// The confirm button opens the dialer with the number filled in through ACTION_DIAL;
			// the user still has to place the call.
			dialog = OptionDialog.showSingleDialog(getActivity(), null, "是否要拨打电话:000-00000000", "确定", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							dialog.dismiss();
							Intent it = new Intent(Intent.ACTION_DIAL);
							it.setData(Uri.parse("tel:" + "000-00000000"));
							startActivity(it);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							dialog.dismiss();
						}
					});
			break;
		case R.id.item_fqa:
			WebActivity.startWebActivity(getActivity(), "http://www.voltspot.example/app/fqa.html", "常见FQA");
			break;
		case R.id.item_cmt:
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=cn.pelledor"));
			startActivity(it);
			break;
		case R.id.item_about:
			AboutActivity.startAboutActivity(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored version each time the fragment resumes.
		checkVersion();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fragments shown or hidden by the host don't get onResume, so the badge is also refreshed
		// here when the tab becomes visible.
		if (!hidden) {
			checkVersion();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Dismisses the last clear or phone dialog, if one was ever shown, before normal back
		// handling.
		if (dialog != null) {
			dialog.dismiss();
		}
		return super.onBackPressed();
	}

	/**
	 * Returns the cache size in bytes as an int. It adds up available() on newly opened streams
	 * for the ad file, the bank file and each top-level entry of the photo folder. Missing files
	 * count as 0, and any entry that fails to open is logged and skipped.
	 */
	private int getCache() {
		// 计算广告文件的缓存大小
		File adFile = new File(Global.DATA_AD_DIR + "/" + "ads");
		int adLen = 0;
		if (adFile != null && adFile.isFile() && adFile.exists()) {
			try {
				FileInputStream fin = new FileInputStream(adFile);
				adLen = fin.available();
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 计算 bank 缓存文件大小
		File bankFile = new File(Global.DATA_CACHE_DIR + "/" + "bank");
		int bankLen = 0;
		if (bankFile != null && bankFile.isFile() && bankFile.exists()) {
			try {
				FileInputStream fin = new FileInputStream(bankFile);
				bankLen = fin.available();
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 图片缓存
		File imgDir = new File(Global.PHOTO_PATH);
		// listFiles returns null when the folder is missing, which the check below treats as zero
		// bytes of images.
		File[] files = imgDir.listFiles();
		int imgLen = 0;
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				try {
					FileInputStream fin = new FileInputStream(files[i]);
					imgLen = imgLen + fin.available();
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return adLen + bankLen + imgLen;
	}
}
