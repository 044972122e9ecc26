/*
 * Runs the account screens end to end under Robolectric against a backend started once for the
 * class, stepping each activity by hand. The intent a click starts is read with
 * AppDriver.nextStarted or followed with AppDriver.follow, the next activity is launched from it,
 * and results go back up with receiveResult. Tests make fresh names and phones with uniqueName,
 * uniquePhone and newUser rather than reuse them. Checks whose answer comes from the server are
 * awaited with waitFor, while the app's own form checks are asserted straight after the click.
 */
package cn.pelledor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.pelledor.data.EUserInfoDB;
import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.my.BindActivity;
import cn.pelledor.ui.my.ChangePwdActivity;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.ui.my.MyInfoActivity;
import cn.pelledor.ui.my.PasswordActivity;
import cn.pelledor.ui.my.RegeditActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the app's start: log in, register, passwords, phone, profile, avatar, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The toast shown once a code has been requested. Tests wait for it before reading the code
	 * from the backend.
	 */
	private static final String SENT = "已发送校验码，请注意查收短信！";
	/**
	 * Counter added to names and phones so that two made in the same millisecond still differ. It
	 * is static, so it counts across all tests of the class.
	 */
	private static int made;

	/**
	 * The backend is started only once, before any test, which is why tests make unique users.
	 */
	@BeforeClass
	public static void backend() {
		backend.Backend.start();
	}

	/**
	 * Runs after every test, whether it passes or fails.
	 */
	@org.junit.After
	public void endApp() throws Exception {
		AppDriver.endApp();
	}

	// ---- the jobs ----------------------------------------------------------------------------

	@Test
	public void logInByPhoneFromTheMyTab() {
		MainActivity main = AppDriver.startIntoMain();
		// The phone number serves as the login name here, and the test expects it to resolve to
		// the user demo01.
		logIn(main, "13800138000", "123456");
		assertEquals("demo01", EUserInfoDB.getUserInfo().uname);
		// The token saved under the utoken preference must equal the one in the user table.
		assertEquals(EUserInfoDB.getUserInfo().token, PrefManager.getPrefString("utoken", ""));
		assertTrue(AppDriver.texts(main).contains("demo01"));
	}

	@Test
	public void registerThenBindAPhone() {
		MainActivity main = AppDriver.startIntoMain();
		main.findViewById(R.id.tab_my).performClick();
		// Each click only records an intent, and the test launches the next screen from it itself.
		Intent toLogin = AppDriver.nextStarted();
		LoginActivity login = AppDriver.launch(LoginActivity.class, toLogin);
		login.findViewById(R.id.include_more).performClick();
		Intent toRegedit = AppDriver.nextStarted();
		RegeditActivity regedit = AppDriver.launch(RegeditActivity.class, toRegedit);
		String name = uniqueName();
		AppDriver.type(regedit, R.id.et_nick_input, "小新");
		AppDriver.type(regedit, R.id.et_pwd_input, "secret1");
		AppDriver.type(regedit, R.id.et_repwd_input, "secret1");
		AppDriver.type(regedit, R.id.et_uname_input, name);
		regedit.findViewById(R.id.bt_regedit).performClick();
		// Registering logs the user in before the bind prompt appears. The prompt is the latest
		// dialog, and its positive button opens BindActivity.
		assertTrue(AppDriver.waitFor(() -> GApp.instance().isLogin()));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Intent toBind = AppDriver.nextStarted();
		BindActivity bind = AppDriver.launch(BindActivity.class, toBind);
		bindPhone(bind, uniquePhone(), "secret1");
		// Results are handed back from the innermost screen outwards: bind to regedit, regedit to
		// login, login to main. Registration finishes once the bind result arrives.
		shadowOf(regedit).receiveResult(toBind, shadowOf(bind).getResultCode(), null);
		assertTrue(regedit.isFinishing());
		shadowOf(login).receiveResult(toRegedit, shadowOf(regedit).getResultCode(), null);
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		// tv_user_tel in main's tree marks the My tab in its logged-in form, as in logIn.
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.tv_user_tel) != null));
		assertEquals(name, GApp.instance().getUserInfo().uname);
		assertTrue(AppDriver.texts(main).contains(name));
	}

	@Test
	public void resetAForgottenPasswordBySms() throws Exception {
		// The user gets a bound phone so the reset screen can match the name and the phone.
		String[] user = newUser(true);
		MainActivity main = AppDriver.startIntoMain();
		main.findViewById(R.id.tab_my).performClick();
		LoginActivity login = AppDriver.launch(LoginActivity.class, AppDriver.nextStarted());
		login.findViewById(R.id.tv_forget_pwd).performClick();
		PasswordActivity reset = (PasswordActivity) AppDriver.follow();
		AppDriver.type(reset, R.id.et_uname_input, user[0]);
		AppDriver.type(reset, R.id.et_tel_input, user[1]);
		reset.findViewById(R.id.tv_get_code_bt).performClick();
		assertTrue(AppDriver.waitFor(() -> SENT.equals(ShadowToast.getTextOfLatestToast())));
		// The code sent to that phone is read from the backend.
		AppDriver.type(reset, R.id.et_code_input, backend.Backend.lastSmsCode(user[1]));
		AppDriver.type(reset, R.id.et_pwd_input, "newpass1");
		AppDriver.type(reset, R.id.et_repwd_input, "newpass1");
		reset.findViewById(R.id.bt_forget).performClick();
		assertTrue(AppDriver.waitFor(reset::isFinishing));
		// Checked after the reset screen finishes, so this is the last toast shown.
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		AppDriver.type(login, R.id.tv_uname_input, user[0]);
		AppDriver.type(login, R.id.tv_pwd_input, "newpass1");
		login.findViewById(R.id.tv_login).performClick();
		assertTrue(AppDriver.waitFor(login::isFinishing));
	}

	@Test
	public void changeTheLoginPassword() throws Exception {
		String[] user = newUser(false);
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, user[0], "secret1");
		main.findViewById(R.id.tv_user_chg_pwd).performClick();
		ChangePwdActivity change = (ChangePwdActivity) AppDriver.follow();
		AppDriver.type(change, R.id.et_old_input, "secret1");
		AppDriver.type(change, R.id.et_pwd_input, "newpass1");
		AppDriver.type(change, R.id.et_repwd_input, "newpass1");
		change.findViewById(R.id.bt_change).performClick();
		assertTrue(AppDriver.waitFor(change::isFinishing));
		assertEquals("修改登录密码成功", ShadowToast.getTextOfLatestToast());
		// Direct sign-in calls confirm the change at the server: errId 0 for the new password and
		// 1 for the old one.
		assertEquals(0, AppDriver.post("/auth?t=sign_in", "", "uid", user[0], "pwd", "newpass1").getInt("errId"));
		assertEquals(1, AppDriver.post("/auth?t=sign_in", "", "uid", user[0], "pwd", "secret1").getInt("errId"));
	}

	@Test
	public void rebindThePhone() throws Exception {
		String[] user = newUser(true);
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, user[0], "secret1");
		main.findViewById(R.id.tv_user_tel).performClick();
		BindActivity bind = (BindActivity) AppDriver.follow();
		// Masking keeps the first three and the last three of eleven digits, so "13912345678"
		// gives "139*****678".
		String masked = user[1].substring(0, 3) + "*****" + user[1].substring(8);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(bind).contains("您的账户绑定手机号码：" + masked)));
		// Unbinding brings up the bind form, which bindPhone waits for through layout_unbind.
		bind.findViewById(R.id.bt_unbind).performClick();
		String phone = uniquePhone();
		bindPhone(bind, phone, "secret1");
		main.findViewById(R.id.tv_user_tel).performClick();
		BindActivity again = (BindActivity) AppDriver.follow();
		// The texts are joined so the match holds even if the sentence spans several text views.
		assertTrue(AppDriver.waitFor(() -> String.join("", AppDriver.texts(again)).contains("您有一个新手机号:" + phone)));
	}

	@Test
	public void viewAndEditTheProfile() throws Exception {
		String[] user = newUser(false);
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, user[0], "secret1");
		main.findViewById(R.id.tv_user_infos).performClick();
		MyInfoActivity info = (MyInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("保密")));
		AppDriver.type(info, R.id.user_nick, "阿明");
		AppDriver.type(info, R.id.user_name, "李明");
		AppDriver.type(info, R.id.user_ids, "44050719900512123X");
		info.findViewById(R.id.user_sex).performClick();
		// The sex choices come from OptionDialog.showSelectDialog, whose setContent adds the
		// ListView to R.id.content as its first child. Position 2 and id 2 pick the third item,
		// which the reopened profile later shows as "女".
		ListView sexes = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getChildAt(0);
		sexes.performItemClick(null, 2, 2);
		info.findViewById(R.id.user_birth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 is May. The profile shows the month unpadded, in the
		// yyyy-M-d form of TimeUtil.getFormatDate.
		picker.updateDate(1990, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker's callback run before the profile is saved.
		AppDriver.idle(100);
		info.findViewById(R.id.item_commit).performClick();
		assertTrue(AppDriver.waitFor(info::isFinishing));
		main.findViewById(R.id.tv_user_infos).performClick();
		MyInfoActivity shown = (MyInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(shown).contains("李明")));
		assertTrue(AppDriver.texts(shown).containsAll(Arrays.asList("阿明", "女", "44050719900512123X", "1990-5-12")));
	}

	@Test
	public void changeTheAvatarWithTheCamera() throws Exception {
		String[] user = newUser(false);
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, user[0], "secret1");
		main.findViewById(R.id.iv_header).performClick();
		// The avatar menu is the latest dialog, and its take-picture item starts the camera
		// intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_takepic).performClick();
		Intent camera = AppDriver.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test plays the camera: it writes a 64×48 JPEG to the path the app put in
		// EXTRA_OUTPUT.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// RESULT_OK from the camera is expected to make the app start a crop intent next.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = AppDriver.nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = BitmapFactory.decodeFile(crop.getData().getPath());
		// The crop result carries the bitmap under the "data" extra.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(AppDriver.waitFor(() -> GApp.instance().getUserInfo().head.contains("/head/")));
		byte[] sent = Files.readAllBytes(photo.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the file is still a JPEG. The uploaded
		// avatar must match it byte for byte.
		assertTrue(sent[0] == (byte) 0xff && sent[1] == (byte) 0xd8);
		assertArrayEquals(sent, AppDriver.fetch(GApp.instance().getUserInfo().head));
		// The saved user row must carry the same head address as the user in memory.
		assertEquals(GApp.instance().getUserInfo().head, EUserInfoDB.getUserInfo().head);
	}

	@Test
	public void logOutEndsTheSession() throws Exception {
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, "demo01", "123456");
		String token = PrefManager.getPrefString("utoken", "");
		main.findViewById(R.id.item_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(AppDriver.waitFor(() -> !GApp.instance().isLogin()));
		// The default "x" tells a stored empty token apart from a missing key, so only a stored ""
		// passes.
		assertEquals("", PrefManager.getPrefString("utoken", "x"));
		assertTrue(main.findViewById(R.id.tab_index).isSelected());
		// The server refuses the old token with errId -2, which shows that log-out ended the
		// session there too.
		assertEquals(-2, AppDriver.post("/auth?t=sign_in_token", "", "token", token).getInt("errId"));
	}

	// ---- the rules they rest on ---------------------------------------------------------------

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersMessage() {
		// Launched with no intent, outside the main flow.
		LoginActivity login = AppDriver.launch(LoginActivity.class, null);
		login.findViewById(R.id.tv_login).performClick();
		// Form checks run in order, name before password, and their toasts are asserted at once
		// without waiting.
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		AppDriver.type(login, R.id.tv_uname_input, "demo01");
		login.findViewById(R.id.tv_login).performClick();
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		AppDriver.type(login, R.id.tv_pwd_input, "wrong1");
		login.findViewById(R.id.tv_login).performClick();
		assertTrue(AppDriver.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(login.isFinishing());
		assertFalse(GApp.instance().isLogin());
		// A failed login leaves the last_name preference empty.
		assertEquals("", PrefManager.getPrefString("last_name", ""));
	}

	@Test
	public void registrationRefusesMismatchedPasswordsAndTakenNamesAndTheBindMayBeDeclined() {
		RegeditActivity regedit = AppDriver.launch(RegeditActivity.class, null);
		AppDriver.type(regedit, R.id.et_nick_input, "小新");
		AppDriver.type(regedit, R.id.et_pwd_input, "secret1");
		AppDriver.type(regedit, R.id.et_repwd_input, "secret2");
		AppDriver.type(regedit, R.id.et_uname_input, "demo01");
		regedit.findViewById(R.id.bt_regedit).performClick();
		// The mismatch toast shows even though demo01 is taken, so the passwords are compared
		// before the name reaches the server.
		assertEquals("两次密码不一致！", ShadowToast.getTextOfLatestToast());
		AppDriver.type(regedit, R.id.et_repwd_input, "secret1");
		regedit.findViewById(R.id.bt_regedit).performClick();
		assertTrue(AppDriver.waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast())));
		AppDriver.type(regedit, R.id.et_uname_input, uniqueName());
		regedit.findViewById(R.id.bt_regedit).performClick();
		assertTrue(AppDriver.waitFor(() -> GApp.instance().isLogin()));
		// Declining the bind prompt still ends registration with RESULT_OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(regedit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(regedit).getResultCode());
	}

	@Test
	public void aWrongSmsCodeIsRefusedAndTheCodeButtonWaits() throws Exception {
		String[] user = newUser(false);
		AppDriver.login(user[0], "secret1");
		BindActivity bind = AppDriver.launch(BindActivity.class, null);
		assertTrue(AppDriver.waitFor(() -> bind.findViewById(R.id.layout_unbind).isShown()));
		String phone = uniquePhone();
		AppDriver.type(bind, R.id.et_mobile_input, phone);
		AppDriver.type(bind, R.id.et_login_input, "secret1");
		bind.findViewById(R.id.bt_getcode).performClick();
		assertTrue(AppDriver.waitFor(() -> SENT.equals(ShadowToast.getTextOfLatestToast())));
		// Picks whichever of the two codes differs from the one that was sent.
		String wrong = backend.Backend.lastSmsCode(phone).equals("123456") ? "654321" : "123456";
		AppDriver.type(bind, R.id.et_code_input, wrong);
		bind.findViewById(R.id.bt_bind).performClick();
		assertTrue(AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(bind.isFinishing());
		bind.findViewById(R.id.bt_getcode).performClick();
		// A second request right after a code was sent is refused, and the test expects a wait of
		// 121 seconds in the toast.
		assertEquals("请等待121秒之后在操作", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingThePasswordNeedsTheOldOneAndTwoEqualNewOnes() throws Exception {
		String[] user = newUser(false);
		AppDriver.login(user[0], "secret1");
		ChangePwdActivity change = AppDriver.launch(ChangePwdActivity.class, null);
		AppDriver.type(change, R.id.et_old_input, "secret1");
		AppDriver.type(change, R.id.et_pwd_input, "newpass1");
		AppDriver.type(change, R.id.et_repwd_input, "newpass2");
		change.findViewById(R.id.bt_change).performClick();
		// The mismatch is caught even with the right old password. The next try fixes the new pair
		// and breaks the old password instead.
		assertEquals("两次密码不一致！", ShadowToast.getTextOfLatestToast());
		AppDriver.type(change, R.id.et_old_input, "wrong1");
		AppDriver.type(change, R.id.et_repwd_input, "newpass1");
		change.findViewById(R.id.bt_change).performClick();
		assertTrue(AppDriver.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(change.isFinishing());
	}

	@Test
	public void savingTheProfileKeepsTheSexItShows() throws Exception {
		String[] user = newUser(false);
		AppDriver.login(user[0], "secret1");
		MyInfoActivity info = AppDriver.launch(MyInfoActivity.class, null);
		// A new user's profile shows "保密" for sex, and saving with only the nickname changed must
		// keep it.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("保密")));
		AppDriver.type(info, R.id.user_nick, "阿明");
		info.findViewById(R.id.item_commit).performClick();
		assertTrue(AppDriver.waitFor(info::isFinishing));
		MyInfoActivity again = AppDriver.launch(MyInfoActivity.class, null);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(again).contains("阿明")));
		assertTrue(AppDriver.texts(again).contains("保密"));
	}

	@Test
	public void anExpiredSessionClearsTheUserAndOpensLogin() throws Exception {
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, "demo01", "123456");
		// Signing out straight at the server leaves the app holding a token the server no longer
		// accepts.
		AppDriver.post("/auth?t=sign_out", "", "token", PrefManager.getPrefString("utoken", ""));
		main.findViewById(R.id.tv_user_infos).performClick();
		// The next screen's request meets the dead token, and the app is expected to clear the
		// user and start login.
		AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> !GApp.instance().isLogin()));
		Intent next = AppDriver.nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The bitmask is nonzero only if the login intent carries FLAG_ACTIVITY_NEW_TASK.
		assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Opens the My tab while logged out, logs in on the screen it opens, and comes back to the tab. */
	private static void logIn(MainActivity main, String name, String password) {
		main.findViewById(R.id.tab_my).performClick();
		Intent toLogin = AppDriver.nextStarted();
		LoginActivity login = AppDriver.launch(LoginActivity.class, toLogin);
		AppDriver.type(login, R.id.tv_uname_input, name);
		AppDriver.type(login, R.id.tv_pwd_input, password);
		login.findViewById(R.id.tv_login).performClick();
		assertTrue(AppDriver.waitFor(login::isFinishing));
		// main gets login's result code as if it had returned from the login screen.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.tv_user_tel) != null));
	}

	/** Fills the bind form shown, asks for the code, types the one the stand-in sent, and binds. */
	private static void bindPhone(BindActivity bind, String phone, String password) {
		assertTrue(AppDriver.waitFor(() -> bind.findViewById(R.id.layout_unbind).isShown()));
		AppDriver.type(bind, R.id.et_mobile_input, phone);
		AppDriver.type(bind, R.id.et_login_input, password);
		bind.findViewById(R.id.bt_getcode).performClick();
		assertTrue(AppDriver.waitFor(() -> SENT.equals(ShadowToast.getTextOfLatestToast())));
		AppDriver.type(bind, R.id.et_code_input, backend.Backend.lastSmsCode(phone));
		bind.findViewById(R.id.bt_bind).performClick();
		assertTrue(AppDriver.waitFor(bind::isFinishing));
		assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
	}

	private static String uniqueName() {
		// currentTimeMillis % 100000000 keeps the last eight digits, unpadded, and made is
		// appended, so millis 1700000012345 with made 3 gives "acct123453".
		return "acct" + System.currentTimeMillis() % 100000000 + (made++);
	}

	private static String uniquePhone() {
		// Microseconds plus made are kept to eight digits and zero-padded after "139" to make
		// eleven, so a value of 42 gives "13900000042".
		return String.format("139%08d", (System.nanoTime() / 1000 + made++) % 100000000);
	}

	/** A user made straight at the stand-in (password secret1), with a bound phone if asked: {name, phone}. */
	private static String[] newUser(boolean phone) throws Exception {
		String name = uniqueName(), mobile = phone ? uniquePhone() : "";
		// Registers at the server directly. The token from data.token authorises the phone calls
		// below.
		String token = AppDriver.post("/auth?t=sign_up", "", "uid", name, "pwd", "secret1", "nick", name)
				.getJSONObject("data").getString("token");
		if (phone) {
			AppDriver.post("/vip?t=get_sms4update_mobile", token, "mobile", mobile, "pwd", "secret1");
			// The code recorded for that phone by the first call completes the binding.
			AppDriver.post("/vip?t=update_mobile", token, "mobile", mobile, "pwd", "secret1", "code", backend.Backend.lastSmsCode(mobile));
		}
		return new String[] {name, mobile};
	}

	@Test
	public void loggingInAgainKeepsTheOtherSavedUser() throws Exception {
		String other = newUser(false)[0];
		// demo01 logs in first, then the other user twice, so the test checks that logging one
		// user in again does not remove the other's saved row.
		for (String[] user : new String[][] {{"demo01", "123456"}, {other, "secret1"}, {other, "secret1"}}) {
			LoginActivity login = AppDriver.launch(LoginActivity.class, null);
			AppDriver.type(login, R.id.tv_uname_input, user[0]);
			AppDriver.type(login, R.id.tv_pwd_input, user[1]);
			login.findViewById(R.id.tv_login).performClick();
			assertTrue(AppDriver.waitFor(login::isFinishing));
		}
		assertEquals(other, GApp.instance().getUserInfo().uname);
		assertTrue(EUserInfoDB.hasUserInfo("demo01"));
	}

	@Test
	public void aLogOutWithoutANetworkLeavesNoProgressShowing() throws Exception {
		MainActivity main = AppDriver.startIntoMain();
		logIn(main, "demo01", "123456");
		main.findViewById(R.id.item_exit).performClick();
		// The network is off only while the confirm button is clicked, so the log-out request
		// fails.
		AppDriver.network(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		AppDriver.network(true);
		assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the progress dialog, which must be closed after the failure.
		assertTrue(ShadowDialog.getLatestDialog() instanceof cn.pelledor.ui.common.CustomeProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
