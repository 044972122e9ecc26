/*
 * Builds the account tab: a header image scaled to screen width, the user's avatar, name and
 * level, and entries that open account screens or send the user to login first. Tapping the avatar
 * opens a bottom sheet whose camera and gallery choices lead through onActivityResult to a 180x180
 * crop, a JPEG write and an upload. Upload, logout and token re-login all go through the shared
 * HTTP manager with this fragment as callback, and onSuccessful branches on the token: 35 for
 * upload, 27 for the re-login it triggers, 23 for logout. initUserInfo re-runs on resume, on
 * becoming visible and after these replies.
 */
package cn.pelledor.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.MainActivity;
import cn.pelledor.R;
import cn.pelledor.base.BaseFragment;
import cn.pelledor.data.EUserInfoDB;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.entry.EUserinfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.network.http.packet.UserParser;
import cn.pelledor.ui.charge.ChargeRecordActivity;
import cn.pelledor.util.BottomDialog;
import cn.pelledor.util.DensityUtil;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyFragment extends BaseFragment implements View.OnClickListener, UICallBack{
	ImageView userBgIv;
	ImageView headerPic;// 用户头像

	View userlayout;
	TextView unameTv = null;
	TextView tagTv = null;
	
	Dialog exitDialog = null;//退出应用的dialog
	private BottomDialog bdialog = null;

	File photoFile = null;// 拍照图片存放
	
	/**
	 * Path of the image that gets uploaded: it is renamed with a timestamp before each camera
	 * launch and overwritten with the cropped JPEG.
	 */
	private String tempinfile = Global.PHOTO_PATH+ "/" + "test.jpg";
	
	/**
	 * Only set when a crop starts; the crop result is read from the returned bitmap, not from this
	 * file.
	 */
	private String tempoutfile = null;
	
	/**
	 * Request codes must stay distinct from the literal 12 and 13 also checked in
	 * onActivityResult.
	 */
	private static int REQUEST_TAKE_PHOTO = 11;
	private static int REQUEST_CHANGE_UINFO = 54;
	private int REQUEST_CROP_PHOTO = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_me, container, false);
		initView(view);
		return view;
	}

	private void initView(View v) {

		v.findViewById(R.id.include_back).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView)v.findViewById(R.id.include_title)).setText("我的");
		
		v.findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		
		userBgIv = (ImageView) v.findViewById(R.id.iv_my_bg);
		Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_me_bg);
		// Scales the background to full screen width at its own aspect ratio, e.g. a 750x400 image
		// on a 1080px screen gives scale 0.533 and a height of 576.
		float scale = (float)bgBitmap.getHeight()/bgBitmap.getWidth();
		ViewGroup.LayoutParams lp = userBgIv.getLayoutParams();
		int userBgHeight = (int) (Global.screenWidth * scale);
		lp.width = Global.screenWidth;
		lp.height = userBgHeight;
		
		// 设置用户布局
		LinearLayout uLayout = (LinearLayout) v.findViewById(R.id.user_layout);
		FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) uLayout.getLayoutParams();
		// Top padding pushes the user block down over the bottom of the background: for a 576px
		// background, if dip2px(40) gives 120, the padding is 576 - 120 - 46 = 410.
		int htop = userBgHeight -  DensityUtil.dip2px(40) - 46;
		uLayout.setPadding(0, htop, 0, 0);
		uLayout.setLayoutParams(tlp);
		
		
		unameTv = (TextView) v.findViewById(R.id.tv_user_name);
		tagTv = (TextView)v.findViewById(R.id.tv_user_tag);
		v.findViewById(R.id.tv_user_tel).setOnClickListener(this);
		v.findViewById(R.id.tv_user_charge).setOnClickListener(this);
		v.findViewById(R.id.tv_user_comment).setOnClickListener(this);
		v.findViewById(R.id.tv_user_mytag).setOnClickListener(this);
		v.findViewById(R.id.tv_user_record).setOnClickListener(this);
		v.findViewById(R.id.tv_user_chg_pwd).setOnClickListener(this);
		v.findViewById(R.id.tv_user_about).setOnClickListener(this);
		v.findViewById(R.id.tv_user_infos).setOnClickListener(this);
		
		v.findViewById(R.id.item_exit).setOnClickListener(this);
		userlayout = v.findViewById(R.id.layout_user_login);
	
		// Logged-out users never see the user block; initUserInfo makes it visible again once a
		// login exists.
		if(!GApp.instance().isLogin()){
			userlayout.setVisibility(View.GONE);
		}

		// 头像初始化
		headerPic = (ImageView) v.findViewById(R.id.iv_header);
		headerPic.setOnClickListener(this);
		initUserInfo();
	}

	/**
	 * Fills the header from the app's current user when logged in; otherwise it opens the login
	 * screen, so any caller reaching the else branch pushes a login activity.
	 */
	private void initUserInfo() {

		if (GApp.instance().isLogin()) {
		
			// These null checks matter because setUserVisibleHint can run before onCreateView has
			// created the views.
			if(userlayout!=null){
				userlayout.setVisibility(View.VISIBLE);
			}
			EUserinfo u = GApp.instance().getUserInfo();
			if (headerPic != null)
			ImageLoader.getInstance().displayImage(u.head, headerPic, GApp.instance().getCircleDisplayImageOptions(0,
							R.drawable.icon_user_default,
							R.drawable.icon_user_default));
			if (unameTv != null)
				unameTv.setText(u.uname);
			
			// Joining with an empty string passes text to setText, so a numeric level is shown as
			// digits rather than taken as a resource id.
			if(tagTv != null)
				tagTv.setText(""+u.level);
		}else{
			
			LoginActivity.startLoginActivity(getActivity(), 33);
		}
	}

	private void exitApp(){
	    
		// Without a login there is no token to send, so nothing is requested and no progress
		// dialog appears.
		if(GApp.instance().isLogin()){
			showProgressDialog("正在退出...");
			GApp.instance().getWtHttpManager().ExitApp(this, GApp.instance().getUserInfo().token, 23);
		}
	}
	private void httpChangeHeadpic(String path){
		showProgressDialog("上传头像...");
		GApp.instance().getWtHttpManager().updateHeader(this, path, 35);
	}
	@Override
	public void onClick(View view) {
		// Each account entry follows one rule: open the screen when logged in, otherwise go to
		// login with request code 11. The bottom-sheet buttons from showPicDialog are routed here
		// too.
		switch (view.getId()) {
		case R.id.iv_header:
			if(GApp.instance().isLogin()){
				
				showPicDialog();
			}
			
			break;
		case R.id.tv_user_charge:
			if (GApp.instance().isLogin()) {
				
				MyAccoutActivity.startActivity(getActivity());
			} else {
				LoginActivity.startLoginActivity(getActivity(), 11);
			}
			break;
		case R.id.tv_user_infos:
			if (GApp.instance().isLogin()) {
				
				Intent its = new Intent(getActivity(), MyInfoActivity.class);
				// Started from the fragment, so the result returns to this fragment's
				// onActivityResult.
				startActivityForResult(its, REQUEST_CHANGE_UINFO);
			} else {
				LoginActivity.startLoginActivity(getActivity(), 11);
			}
			break;
		case R.id.tv_user_tel:
			if (GApp.instance().isLogin()) {
				
				BindActivity.startBindActivity(getActivity());
			} else {
				LoginActivity.startLoginActivity(getActivity(), 11);
			} 
			break;
		case R.id.tv_user_record:
			if (GApp.instance().isLogin()) {
				
				ChargeRecordActivity.startChargeRecord(getActivity());
			} else {
				LoginActivity.startLoginActivity(getActivity(), 11);
			} 
			break;
		case R.id.tv_user_comment:

			if(GApp.instance().isLogin()){
				MyCommentActivity.startMyComment(getActivity());
			}else{
				LoginActivity.startLoginActivity(getActivity(), 11);
			}
			break;
		case R.id.tv_user_chg_pwd:
			if (GApp.instance().isLogin()) {
				ChangePwdActivity.startChangePwd(getActivity());
			} else {
				LoginActivity.startLoginActivity(getActivity(), 11);
			} 
			break;
		case R.id.item_exit:

			// Yes runs exitApp; No dismisses the dialog, which is also closed after the logout
			// reply or a network error.
			exitDialog = OptionDialog.showSingleDialog(getActivity(), "退出提示",
					"是否要退出账号？", "是", "否", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								
								exitApp();
							}

					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							exitDialog.dismiss();
						}
					});
			break;
		case R.id.tv_bottom_takepic:
			// 照片拍摄
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			 // A fresh timestamped name per shot keeps earlier photos, and the result handler
			 // rebuilds the file from this field rather than reading the result intent.
			 tempinfile = Global.PHOTO_PATH +"/"+System.currentTimeMillis() + ".jpg";
			// 指定调用相机拍照后照片的储存路径
			photoFile = new File(tempinfile);
			Uri u = Uri.fromFile(photoFile);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
			this.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break;
		case R.id.tv_bottom_pic_box:

			// 从相册获取头像
			Intent boxIt = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// 13 is the gallery request code; its result carries the chosen image's Uri in
			// getData.
			this.startActivityForResult(boxIt, 13);
			break;
		case R.id.tv_bottom_cancel:
			// 拍照底部弹框取消
			if(bdialog!=null){
				bdialog.dismiss();
			}
			break;
		}
	}

	/**
	 * Builds a new bottom sheet on each call and keeps it in bdialog so cancel and the upload
	 * reply can close it; skipped when the fragment has no activity.
	 */
	private void showPicDialog() {
		if (getActivity() != null) {
			bdialog = new BottomDialog(getActivity());
			View updateView = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_update, null);

			updateView.findViewById(R.id.tv_bottom_takepic).setOnClickListener(
					this);
			updateView.findViewById(R.id.tv_bottom_pic_box)
					.setOnClickListener(this);
			updateView.findViewById(R.id.tv_bottom_cancel).setOnClickListener(
					this);
			
			bdialog.addContentView(updateView);
			bdialog.show();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes when the tab becomes visible, since switching tabs may not trigger onResume.
		if (GApp.instance().isLogin() &&isVisibleToUser) {
			initUserInfo();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtil.show("onresum");
		// Only logged-in users are refreshed here, so resuming while logged out does not reopen
		// the login screen.
		if (GApp.instance().isLogin()) {
			
			initUserInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK triggers a refresh.
		if (requestCode == 12) {
			if (resultCode == Activity.RESULT_OK) {
				// 刷新用户信息
				initUserInfo();
			}
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			// A cancelled camera took no photo, so there is nothing to crop.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			// Rebuilt from tempinfile, the path set just before the camera was launched.
			photoFile = new File(tempinfile);
			Uri u = Uri.fromFile(photoFile);
			if (u != null) {
				cropPhoto(u);
			}
		} else if (requestCode == 13) {
			// Nothing is cropped when the picker returns no intent.
			if (data != null) {
				cropPhoto(data.getData());
			}
		} else if (requestCode == REQUEST_CROP_PHOTO) {
			if (data != null) {
				// The crop's returned bitmap is written as JPEG at quality 80 into tempinfile and
				// uploaded; after a gallery pick, tempinfile still holds the last camera path or
				// the initial test.jpg.
				File fs = new File(tempinfile);
				try {
					fs.createNewFile();
					FileOutputStream fout = new FileOutputStream(fs);

					// Present because cropPhoto sets return-data to true.
					Bitmap bm = (Bitmap) data.getParcelableExtra("data");

					bm.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();
					//将头像上传更新
					httpChangeHeadpic(tempinfile);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		switch(token){
		// Local logout runs even when the server reports failure or returns null: the stored user,
		// the in-memory user and the saved token are cleared, then the index tab is shown.
		case 23:
			dismissDialog();
			if(resultData!=null){
				if(resultData.isSuccess()){
					ToastUtil.showShort("退出成功！");
				}
			}
			EUserInfoDB.clearUserInfo();
			GApp.instance().setUserInfo(null);
			PrefManager.setPrefString("utoken","");
			if(getActivity()!=null){
				
				((MainActivity)getActivity()).showFragment(getActivity().findViewById(R.id.tab_index));
			}
			if(exitDialog!=null){
				exitDialog.dismiss();
			}
			break;
		// Re-login by token after an avatar upload, so the server's user record replaces the
		// cached one and the header is redrawn.
		case 27://登陆验证返回
			if(resultData!=null){
				if(resultData.isSuccess()){
					UserParser up = (UserParser) resultData.inflater();
					up.parser(resultData.getDataStr());
					EUserinfo info = up.info;
					if(info!=null){
						
						GApp.instance().setUserInfo(info);
						PrefManager.setPrefString("last_name", info.uname);
						// utoken is the same key cleared on logout and on network errors.
						PrefManager.setPrefString("utoken", info.token);
						initUserInfo();
					}
				}
			}
			break;
		case 35://上传头像
			dismissDialog();
			if(bdialog!=null){
				bdialog.dismiss();
			}
			if(resultData!=null){
				if(resultData.isSuccess()){
					ToastUtil.showShort("上传成功！");
					if(GApp.instance().isLogin()){
						// The stored dev value is sent along with the token, or an empty string
						// when none is stored.
						String dev = PrefManager.getPrefString("dev", "");
						GApp.instance().getWtHttpManager().loginbyToken(this, GApp.instance().getUserInfo().token,dev,27);
					}
				}else{
					// On failure, the payload text itself is shown as the message.
					ToastUtil.showShort(resultData.getDataStr());
				}
			}
			break;
		}
		
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		// Any network error, for any token, logs out locally: the user and saved token are
		// cleared, and initUserInfo then takes its logged-out branch if isLogin now reports false.
		dismissDialog();
		GApp.instance().setUserInfo(null);
		PrefManager.setPrefString("utoken","");
		initUserInfo();
		if(exitDialog!=null){
			exitDialog.dismiss();
		}
		ToastUtil.showShort("请检查网络");
	}
	
	/**
	 * Crops square (1:1) at 180x180 pixels. The result comes back under REQUEST_CROP_PHOTO with the
	 * bitmap inline.
	 */
	private void cropPhoto(Uri url) {
		if (url != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(url, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 180);
			intent.putExtra("outputY", 180);
			intent.putExtra("return-data", true);
			// A timestamped empty file is created for EXTRA_OUTPUT; if creating it fails, the
			// error is only logged and the crop still starts.
			tempoutfile = Global.PHOTO_PATH +"/"+System.currentTimeMillis() + ".jpg";

			File fs = new File(tempoutfile);
			try {
				fs.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fs != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fs));
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.parse("file://" + fs.getAbsolutePath()));
				this.startActivityForResult(intent, REQUEST_CROP_PHOTO);
			}
		}

	}
}
