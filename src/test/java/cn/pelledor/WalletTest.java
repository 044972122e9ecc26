/*
 * Drives the wallet features end to end under Robolectric. Each test signs up a fresh user through
 * the sign-up screen, reaches the balance screen from the main screen's My tab, and clicks through
 * the real activities while backend.Backend supplies balances and SMS codes. A screen the app
 * launches is caught as an intent with started() and built with AppDriver.launch; when its caller
 * waits for a result, deliver() hands the child's result back. The fields uid and phone carry the
 * current user and bound number between helpers, so register must run before bindPhone, and
 * bindPhone before any step that reads an SMS code.
 */
package cn.pelledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.data.pref.PrefManager;
import cn.pelledor.ui.my.BindActivity;
import cn.pelledor.ui.my.CashActionActivity;
import cn.pelledor.ui.my.CashRecordActivity;
import cn.pelledor.ui.my.LoginActivity;
import cn.pelledor.ui.my.MyAccoutActivity;
import cn.pelledor.ui.my.PayPasswordActivity;
import cn.pelledor.ui.my.PayRecordActivity;
import cn.pelledor.ui.my.PayToAccountActivity;
import cn.pelledor.ui.my.PaymentsActivity;
import cn.pelledor.ui.my.RegeditActivity;
import cn.pelledor.ui.my.SetBankActivity;
import cn.pelledor.util.Utils;

import com.alipay.android.app.sdk.AliPay;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The wallet jobs, each from the app's start (My tab ▸ 账户余额, MyAccoutActivity) through the real
 * screens against the backend stand-in, each with a user of its own; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Login password used at sign-up and typed wherever a screen asks for the login password; the
	 * wrong-password checks depend on it differing from "wrong00".
	 */
	private static final String PWD = "secret1";
	/**
	 * Count of sign-ups made in this run; static so it keeps growing across test instances and
	 * every user name differs.
	 */
	private static int users;

	/**
	 * Controller of the balance screen opened last; tests call pause().resume() on it so the
	 * screen loads the balance again after the backend changes it.
	 */
	private ActivityController<MyAccoutActivity> wallet;
	/**
	 * uid is the current user's name, which Backend.setBalance needs; phone is the number bound by
	 * bindPhone, which lastSmsCode needs. Both stay null until those helpers run.
	 */
	private String uid, phone;

	@BeforeClass
	public static void backend() {
		// Started once for the whole class, so all tests share one backend; that is why each test
		// makes a user of its own.
		backend.Backend.start();
	}

	@org.junit.After
	public void endApp() throws Exception {
		// Closes the app after each test so the next test's wallet() starts again from the main
		// screen.
		AppDriver.endApp();
	}

	@Test
	public void walletShowsTheBalanceAndItsMenu() {
		register();
		// The balance is set before the screen opens so its first load already shows it as
		// "12.5元".
		backend.Backend.setBalance(uid, 12.5);
		List<String> texts = AppDriver.texts(wallet("12.5元"));
		// containsAll checks only that each menu label is present, not their order.
		assertTrue(texts.containsAll(List.of("余额充值", "支付密码", "银行卡", "充值记录", "余额收支明细", "提现记录", "申请提现")));
	}

	@Test
	public void topUpFirstBindsAPhoneAndSetsAPayPasswordThenOnlyAPaidAlipayCreditsTheBalance() {
		register();
		MyAccoutActivity account = wallet("0.0元");
		// A new user has no bound phone, so the top-up screen opens a dialog offering to bind one.
		account.findViewById(R.id.tv_account_charge).performClick();
		Intent payIntent = started(PayToAccountActivity.class);
		PayToAccountActivity pay = AppDriver.launch(PayToAccountActivity.class, payIntent);
		// Accepting starts the bind screen for a result; the pay screen stays open underneath.
		dialogButton(R.id.positiveButton).performClick();
		Intent bindIntent = started(BindActivity.class);
		BindActivity bind = AppDriver.launch(BindActivity.class, bindIntent);
		bindPhone(bind);
		// Once the bind result reaches the pay screen it next asks for a pay password, which the
		// following started() expects.
		deliver(pay, bindIntent, bind);
		Intent pwdIntent = started(PayPasswordActivity.class);
		PayPasswordActivity pwd = AppDriver.launch(PayPasswordActivity.class, pwdIntent);
		setPayPassword(pwd, "654321");
		deliver(pay, pwdIntent, pwd);
		// Only after both steps does the pay screen show the balance.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(pay).contains("0.0元")));

		// Alipay is the route chosen by default here; with no result set for it, the attempt ends
		// in the cancel toast and credits nothing.
		AppDriver.type(pay, R.id.et_money, "50");
		pay.findViewById(R.id.bt_commit).performClick();
		toast("用户中途取消");
		// The WeChat route is refused with the version toast, and the screen must stay open for
		// another try.
		pay.findViewById(R.id.bt_goto_wx).performClick();
		pay.findViewById(R.id.bt_commit).performClick();
		toast("您的微信版本不支持微信支付,请更新最新版本再操作！");
		assertFalse(pay.isFinishing());

		pay.findViewById(R.id.bt_goto_zfb).performClick();
		AppDriver.type(pay, R.id.et_money, "40");
		// The next Alipay call reports resultStatus 9000; finally clears it so every later payment
		// goes back to the cancel outcome, even when the toast assertion fails.
		AliPay.setResultForTest("resultStatus={9000};memo={};result={}");
		try {
			pay.findViewById(R.id.bt_commit).performClick();
			toast("支付成功！");
		} finally {
			AliPay.setResultForTest(null);
		}
		// After the paid top-up the pay screen finishes; its result goes to the balance screen,
		// which must then show 40.0元.
		deliver(account, payIntent, pay);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(account).contains("40.0元")));
		account.findViewById(R.id.tv_chrg_record).performClick();
		PayRecordActivity records = AppDriver.launch(PayRecordActivity.class, started(PayRecordActivity.class));
		// The recharge record shows the amount with two decimals while the ledger shows "交易额：40"
		// without them.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(records).containsAll(List.of("金额：40.00", "状态：已支付"))));
		account.findViewById(R.id.tv_money_record).performClick();
		PaymentsActivity ledger = AppDriver.launch(PaymentsActivity.class, started(PaymentsActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(ledger).containsAll(List.of("类型：充值", "交易额：40"))));
	}

	@Test
	public void payPasswordIsSetWithAnSmsCodeAfterBindingAPhone() {
		register();
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_account_pwd).performClick();
		PayPasswordActivity pwd = AppDriver.launch(PayPasswordActivity.class, started(PayPasswordActivity.class));
		// Without a bound phone the pay-password screen shows only the button leading to the bind
		// screen.
		assertTrue(AppDriver.waitFor(() -> pwd.findViewById(R.id.bt_goto_bind).isShown()));
		pwd.findViewById(R.id.bt_goto_bind).performClick();
		Intent bindIntent = started(BindActivity.class);
		BindActivity bind = AppDriver.launch(BindActivity.class, bindIntent);
		bindPhone(bind);
		// Delivering the bind result makes the screen switch to its setting form, which
		// setPayPassword waits for.
		deliver(pwd, bindIntent, bind);
		setPayPassword(pwd, "654321");
		// setPayPassword already waited for the screen to finish; the success toast is checked
		// afterwards.
		toast("设置成功！");

		// The top-up screen's security check now passes: it shows the balance, no prompt.
		account.findViewById(R.id.tv_account_charge).performClick();
		PayToAccountActivity pay = AppDriver.launch(PayToAccountActivity.class, started(PayToAccountActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(pay).contains("0.0元")));
	}

	@Test
	public void bankCardIsAddedShownEditedAndDeleted() {
		register();
		// Binding is only a precondition here, so the bind screen is launched directly instead of
		// from the wallet.
		bindPhone(AppDriver.launch(BindActivity.class, null));
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_my_bank).performClick();
		addCard(AppDriver.launch(SetBankActivity.class, started(SetBankActivity.class)), "王五");

		account.findViewById(R.id.tv_my_bank).performClick();
		SetBankActivity bank = AppDriver.launch(SetBankActivity.class, started(SetBankActivity.class));
		// The saved number "6222020200001234567" is shown in blocks of four: "6222 0202 0000 1234
		// 567".
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(bank).contains("卡号：6222 0202 0000 1234 567")));
		assertTrue(AppDriver.texts(bank).contains("姓名：王五"));
		bank.findViewById(R.id.tv_update_bank).performClick();
		// Editing fills the form with the number without spaces.
		assertEquals("6222020200001234567", ((EditText) bank.findViewById(R.id.tv_account_input)).getText().toString());
		AppDriver.type(bank, R.id.tv_uname_input, "赵六");
		// Saving an edit needs a new SMS code, just like adding a card.
		submitWithCode(bank);

		account.findViewById(R.id.tv_my_bank).performClick();
		SetBankActivity edited = AppDriver.launch(SetBankActivity.class, started(SetBankActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(edited).contains("姓名：赵六")));
		edited.findViewById(R.id.tv_del_bank).performClick();
		// Deleting asks for confirmation first.
		dialogButton(R.id.positiveButton).performClick();
		toast("删除成功！");

		account.findViewById(R.id.tv_my_bank).performClick();
		SetBankActivity none = AppDriver.launch(SetBankActivity.class, started(SetBankActivity.class));
		// With no card left, the screen shows the empty form (edit_view) again.
		assertTrue(AppDriver.waitFor(() -> none.findViewById(R.id.edit_view).isShown()));
	}

	@Test
	public void withdrawalGoesToTheCardWithThePayPassword() {
		readyToWithdraw(80);
		MyAccoutActivity account = wallet("80.0元");
		account.findViewById(R.id.tv_apply_cash).performClick();
		CashActionActivity cash = AppDriver.launch(CashActionActivity.class, started(CashActionActivity.class));
		// On the withdrawal screen the card number appears without spaces once the card has
		// loaded.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(cash).contains("6222020200001234567")));
		AppDriver.type(cash, R.id.et_pay_money, "30");
		AppDriver.type(cash, R.id.et_pay_pwd, "111111");
		cash.findViewById(R.id.tv_apply).performClick();
		// A wrong pay password is refused and the screen stays open, so the right one can be typed
		// in the same form.
		toast("支付密码错误");
		AppDriver.type(cash, R.id.et_pay_pwd, "654321");
		cash.findViewById(R.id.tv_apply).performClick();
		toast("提现成功！");
		// A successful withdrawal closes the screen at once.
		assertTrue(cash.isFinishing());
		wallet.pause().resume();
		// 80 minus the 30 withdrawn leaves 50.0元 after the resume reload.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(account).contains("50.0元")));
	}

	@Test
	public void withdrawalRecordsShowThePendingOneWhichDeletingCancelsIntoTheHistory() {
		readyToWithdraw(80);
		// Opened directly with the balance in the "money" extra instead of from the wallet.
		CashActionActivity cash = AppDriver.launch(CashActionActivity.class, new Intent().putExtra("money", 80.0));
		// view_cash appears only after the screen has loaded the card.
		assertTrue(AppDriver.waitFor(() -> cash.findViewById(R.id.view_cash).isShown()));
		AppDriver.type(cash, R.id.et_pay_money, "30");
		AppDriver.type(cash, R.id.et_pay_pwd, "654321");
		cash.findViewById(R.id.tv_apply).performClick();
		toast("提现成功！");

		MyAccoutActivity account = wallet("50.0元");
		account.findViewById(R.id.tv_account_cash).performClick();
		CashRecordActivity records = AppDriver.launch(CashRecordActivity.class, started(CashRecordActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(records).contains("状态：待审核")));
		assertTrue(AppDriver.texts(records).contains("提现金额:30.00"));
		// Pending withdrawals live in the fragment tagged "doing"; history lives under "his".
		ListView list = (ListView) records.getSupportFragmentManager().findFragmentByTag("doing").getView().findViewById(R.id.ordert_list);
		// The long-click listener is called directly at position 1, which deleteFirst also treats
		// as the first record.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		dialogButton(R.id.positiveButton).performClick();
		toast("删除成功！");
		// Deleting the only pending withdrawal leaves the empty-list placeholder.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(records).contains("暂无数据")));
		records.findViewById(R.id.tv_select_history).performClick();
		// The deleted withdrawal reappears in the history tab as cancelled.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(records).contains("状态：已取消")));
		wallet.pause().resume();
		// Cancelling gives back the 30, so after the reload the balance is 80.0元 again.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(account).contains("80.0元")));
	}

	@Test
	public void rechargeRecordsListTheUnpaidTopUp() {
		register();
		bindPhone(AppDriver.launch(BindActivity.class, null));
		setPayPassword(AppDriver.launch(PayPasswordActivity.class, null), "654321");
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_account_charge).performClick();
		PayToAccountActivity pay = AppDriver.launch(PayToAccountActivity.class, started(PayToAccountActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(pay).contains("0.0元")));
		AppDriver.type(pay, R.id.et_money, "20");
		// With no Alipay result set the payment is cancelled, yet the order stays behind as a
		// record.
		pay.findViewById(R.id.bt_commit).performClick();
		toast("用户中途取消");

		account.findViewById(R.id.tv_chrg_record).performClick();
		PayRecordActivity records = AppDriver.launch(PayRecordActivity.class, started(PayRecordActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(records).contains("金额：20.00")));
		// The unpaid order is listed with Alipay as its method and a waiting-for-payment state.
		assertTrue(AppDriver.texts(records).containsAll(List.of("支付方式：支付宝", "状态：待支付")));
	}

	@Test
	public void ledgerListsEachChangeOfTheBalance() {
		register();
		// Setting the balance from 0 to 80 records one ledger entry of type balance adjustment.
		backend.Backend.setBalance(uid, 80);
		MyAccoutActivity account = wallet("80.0元");
		account.findViewById(R.id.tv_money_record).performClick();
		PaymentsActivity ledger = AppDriver.launch(PaymentsActivity.class, started(PaymentsActivity.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(ledger).contains("交易额：80")));
		assertTrue(AppDriver.texts(ledger).containsAll(List.of("类型：余额调整", "交易前：0", "交易后：80")));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void withdrawalIsRefusedWithoutBalanceThenWithoutCardOffersTheCardScreen() {
		register();
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_apply_cash).performClick();
		toast("余额不足!");
		// With a zero balance nothing is started, only the toast appears.
		assertNull(AppDriver.nextStarted());

		backend.Backend.setBalance(uid, 10);
		wallet.pause().resume();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(account).contains("10.0元")));
		account.findViewById(R.id.tv_apply_cash).performClick();
		// With money but no card, a dialog offers the card screen; accepting must start
		// SetBankActivity, which started() checks.
		dialogButton(R.id.positiveButton).performClick();
		started(SetBankActivity.class);
	}

	@Test
	public void topUpRefusesAnEmptyAmountAndClosesWhenBindingIsDeclined() {
		register();
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_account_charge).performClick();
		PayToAccountActivity pay = AppDriver.launch(PayToAccountActivity.class, started(PayToAccountActivity.class));
		// The bind dialog's decline button is fetched first, while that dialog is still the latest
		// one; the empty amount is refused even with the dialog up.
		View decline = dialogButton(R.id.negativeButton);
		pay.findViewById(R.id.bt_commit).performClick();
		toast("请输入金额！");
		decline.performClick();
		// Declining to bind closes the top-up screen.
		assertTrue(pay.isFinishing());
	}

	@Test
	public void payPasswordNeedsTheLoginPasswordAMatchingRepeatAndTheRightCode() {
		register();
		bindPhone(AppDriver.launch(BindActivity.class, null));
		MyAccoutActivity account = wallet("0.0元");
		account.findViewById(R.id.tv_account_pwd).performClick();
		PayPasswordActivity pwd = AppDriver.launch(PayPasswordActivity.class, started(PayPasswordActivity.class));
		// The phone is already bound, so the setting form shows right away.
		assertTrue(AppDriver.waitFor(() -> pwd.findViewById(R.id.layout_setting_pay).isShown()));
		AppDriver.type(pwd, R.id.et_ulogin_input, "wrong00");
		pwd.findViewById(R.id.tv_get_code_bt).performClick();
		// Asking for a code first checks the login password; a wrong one sends no code.
		toast("登录密码错误");
		AppDriver.type(pwd, R.id.et_ulogin_input, PWD);
		pwd.findViewById(R.id.tv_get_code_bt).performClick();
		toast("已发送校验码，请注意查收短信！");
		String code = backend.Backend.lastSmsCode(phone);
		// Picks a code that surely differs from the real one: if the real code is 111111 it types
		// 222222, otherwise 111111.
		AppDriver.type(pwd, R.id.et_code_input, code.equals("111111") ? "222222" : "111111");
		AppDriver.type(pwd, R.id.et_pay_pwd_input, "654321");
		AppDriver.type(pwd, R.id.et_pay_repwd_input, "654322");
		pwd.findViewById(R.id.bt_set_pay_pwd).performClick();
		// A mismatched repeat is caught first, even though the code typed is also wrong.
		toast("两次支付密码不一致！");
		AppDriver.type(pwd, R.id.et_pay_repwd_input, "654321");
		pwd.findViewById(R.id.bt_set_pay_pwd).performClick();
		// With matching passwords the wrong code is refused, and the screen stays open.
		toast("验证码错误");
		assertFalse(pwd.isFinishing());
	}

	@Test
	public void expiredSessionInTheWalletLogsOutAndAsksForLogin() {
		register();
		MainActivity main = startIntoMain();
		main.findViewById(R.id.tab_my).performClick();
		// Gives the tab switch time to take effect before the balance entry is clicked.
		AppDriver.idle(100);
		// Replaces the saved token so the wallet's next server call comes back as an expired
		// session.
		PrefManager.setPrefString("utoken", "expired");
		main.findViewById(R.id.tv_user_charge).performClick();
		wallet = Robolectric.buildActivity(MyAccoutActivity.class, started(MyAccoutActivity.class)).setup();
		toast("登录已失效，请重新登录");
		// The expired session logs the user out of the app.
		assertFalse(GApp.instance().isLogin());
		// CodeFilter opens a login screen and so does the wallet, for a result: it leaves the login.
		ShadowActivity shadow = shadowOf(wallet.get());
		ShadowActivity.IntentForResult[] own = new ShadowActivity.IntentForResult[1];
		assertTrue(AppDriver.waitFor(() -> {
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			// Entries started with plain startActivity have requestCode -1 in Robolectric; the
			// loop drains the queue and keeps the first entry that carries a real request code,
			// which is the wallet's own login request.
			own[0] = next != null && next.requestCode != -1 ? next : own[0];
			return own[0] != null;
		}));
		assertEquals(LoginActivity.class.getName(), own[0].intent.getComponent().getClassName());
		// Cancelling that login makes the wallet show the no-permission toast and finish.
		shadow.callOnActivityResult(own[0].requestCode, Activity.RESULT_CANCELED, null);
		toast("您没有权限访问");
		assertTrue(wallet.get().isFinishing());
	}

	// ---- helpers ----

	private static void toast(String text) {
		// Only the latest toast is compared, so an earlier toast with the same text would also
		// pass; loops call ShadowToast.reset first for that reason. The failure message shows the
		// latest toast seen.
		assertTrue("toast " + text + ", last " + ShadowToast.getTextOfLatestToast(),
				AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The intent of the screen the app started last, once it has asked for one; it must be of this type. */
	private static Intent started(Class<? extends Activity> type) {
		// A one-element array lets the lambda store the intent it took.
		Intent[] next = new Intent[1];
		assertTrue("nothing started", AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null));
		// The last screen started must be of the given type, otherwise the test fails.
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** A button of the option dialog showing now, once there is one. */
	private static View dialogButton(int id) {
		assertTrue(AppDriver.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Waits until the latest dialog is showing and the wanted button is visible, then
			// takes that button from it.
			return d != null && d.isShowing() && d.findViewById(id) != null && d.findViewById(id).isShown();
		}));
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	private static void deliver(Activity caller, Intent request, Activity child) {
		// The child must already be finishing; receiveResult matches the request intent to the
		// request code the caller used.
		assertTrue(child.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static MainActivity startIntoMain() {
		MainActivity main = AppDriver.startIntoMain();
		// The update check finds the seeded 2.0.0: decline its offer.
		assertTrue(AppDriver.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && "发现新版本，是否要升级？".equals(((TextView) d.findViewById(R.id.c_title)).getText().toString());
		}));
		// The negative button declines the update so the main screen stays usable.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		return main;
	}

	/** From the app's start: My tab ▸ 账户余额, once it shows this balance. */
	private MyAccoutActivity wallet(String balance) {
		MainActivity main = startIntoMain();
		main.findViewById(R.id.tab_my).performClick();
		AppDriver.idle(100);
		main.findViewById(R.id.tv_user_charge).performClick();
		// Stores the controller in the field so tests can pause and resume the balance screen
		// later.
		wallet = Robolectric.buildActivity(MyAccoutActivity.class, started(MyAccoutActivity.class)).setup();
		// The wait ends only when this exact balance text is shown, so it also checks that the
		// balance loaded.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(wallet.get()).contains(balance)));
		return wallet.get();
	}

	/** A new user, signed up and logged in through the sign-up screen (declining its bind offer). */
	private void register() {
		// Makes a distinct name from the counter and the clock, e.g. counter 3 with nanoTime %
		// 100000 = 4217 gives "wallet34217".
		uid = "wallet" + (++users) + System.nanoTime() % 100000;
		RegeditActivity reg = AppDriver.launch(RegeditActivity.class, null);
		AppDriver.type(reg, R.id.et_uname_input, uid);
		AppDriver.type(reg, R.id.et_pwd_input, PWD);
		AppDriver.type(reg, R.id.et_repwd_input, PWD);
		AppDriver.type(reg, R.id.et_nick_input, "钱包");
		reg.findViewById(R.id.bt_regedit).performClick();
		// Sign-up offers to bind a phone; declining leaves the user logged in without one.
		dialogButton(R.id.negativeButton).performClick();
		assertTrue(GApp.instance().isLogin());
	}

	private void bindPhone(BindActivity bind) {
		// An 11-digit number: the clock's last eight digits, zero-padded, after "139", e.g. 1234
		// gives "13900001234".
		phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		// The unbound form must be showing before fields are typed.
		assertTrue(AppDriver.waitFor(() -> bind.findViewById(R.id.layout_unbind).isShown()));
		AppDriver.type(bind, R.id.et_login_input, PWD);
		AppDriver.type(bind, R.id.et_mobile_input, phone);
		bind.findViewById(R.id.bt_getcode).performClick();
		toast("已发送校验码，请注意查收短信！");
		// Reads from the backend the code just sent to this phone.
		AppDriver.type(bind, R.id.et_code_input, backend.Backend.lastSmsCode(phone));
		bind.findViewById(R.id.bt_bind).performClick();
		toast("绑定成功！");
	}

	private void setPayPassword(PayPasswordActivity pwd, String pay) {
		assertTrue(AppDriver.waitFor(() -> pwd.findViewById(R.id.layout_setting_pay).isShown()));
		AppDriver.type(pwd, R.id.et_ulogin_input, PWD);
		pwd.findViewById(R.id.tv_get_code_bt).performClick();
		toast("已发送校验码，请注意查收短信！");
		AppDriver.type(pwd, R.id.et_code_input, backend.Backend.lastSmsCode(phone));
		AppDriver.type(pwd, R.id.et_pay_pwd_input, pay);
		AppDriver.type(pwd, R.id.et_pay_repwd_input, pay);
		pwd.findViewById(R.id.bt_set_pay_pwd).performClick();
		// Waits for the screen to finish but does not deliver its result; callers that wait for a
		// result call deliver themselves.
		assertTrue(AppDriver.waitFor(pwd::isFinishing));
	}

	/** Fills the card form of the bank screen (the second bank of the list) and submits it. */
	private void addCard(SetBankActivity bank, String name) {
		assertTrue(AppDriver.waitFor(() -> bank.findViewById(R.id.edit_view).isShown()));
		// The picker lists the banks loaded so far: reopen it until the bank list has come.
		ListView[] banks = new ListView[1];
		// Each pass closes the picker opened by the pass before, then opens it again, until the
		// list holds more than one bank.
		assertTrue(AppDriver.waitFor(() -> {
			if (banks[0] != null) {
				ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
			}
			bank.findViewById(R.id.tv_bank).performClick();
			banks[0] = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			return banks[0].getCount() > 1;
		}));
		// Chooses the second bank of the list.
		shadowOf(banks[0]).performItemClick(1);
		AppDriver.type(bank, R.id.tv_uname_input, name);
		AppDriver.type(bank, R.id.tv_account_input, "6222020200001234567");
		submitWithCode(bank);
	}

	private void submitWithCode(SetBankActivity bank) {
		bank.findViewById(R.id.tv_send_code).performClick();
		// The bank screen has a sent-code toast of its own, unlike the bind and pay-password
		// screens.
		toast("发送成功，请注意查收短信");
		AppDriver.type(bank, R.id.tv_check_code_input, backend.Backend.lastSmsCode(phone));
		bank.findViewById(R.id.tv_send).performClick();
		toast("提交成功！");
		// A successful submit closes the bank screen.
		assertTrue(bank.isFinishing());
	}

	/** A new user with a bound phone, the pay password 654321, a bank card and this balance. */
	private void readyToWithdraw(double balance) {
		register();
		bindPhone(AppDriver.launch(BindActivity.class, null));
		setPayPassword(AppDriver.launch(PayPasswordActivity.class, null), "654321");
		addCard(AppDriver.launch(SetBankActivity.class, null), "王五");
		// The balance is set last, after the card is saved.
		backend.Backend.setBalance(uid, balance);
	}

	/**
	 * Searches the view tree depth first and returns the first ListView, or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	@Test
	public void withdrawalRecordsReloadTheirFirstPageAfterADeleteAndKeepTheirRowsWhenNoMoreCome() {
		readyToWithdraw(100);
		// 17 withdrawals of 1 from 100 make 17 pending rows, one more page than the 15-row first
		// page holds.
		for (int i = 0; i < 17; i++) {
			CashActionActivity cash = AppDriver.launch(CashActionActivity.class, new Intent().putExtra("money", 100.0));
			assertTrue(AppDriver.waitFor(() -> cash.findViewById(R.id.view_cash).isShown()));
			AppDriver.type(cash, R.id.et_pay_pwd, "654321");
			if (i == 0) {
				// On the first pass a lone "." is refused as not above 0 before the real amount is
				// typed.
				AppDriver.type(cash, R.id.et_pay_money, ".");
				cash.findViewById(R.id.tv_apply).performClick();
				toast("提现金额要大于0元！");
			}
			AppDriver.type(cash, R.id.et_pay_money, "1");
			cash.findViewById(R.id.tv_apply).performClick();
			assertTrue(AppDriver.waitFor(cash::isFinishing));
		}
		CashRecordActivity records = AppDriver.launch(CashRecordActivity.class, null);
		// cashList is null until the fragment has a view, so it is checked inside the wait.
		assertTrue(AppDriver.waitFor(() -> cashList(records, "doing") != null && AppDriver.count(cashList(records, "doing")) == 15));
		// Load-more brings the last 2 pending rows: 15 plus 2 is 17.
		loadMore(records, "doing", 17);
		// A delete reloads the first page, so 16 pending show as 15, and after the second delete
		// 15 still show.
		deleteFirst(records, "doing", 15);
		deleteFirst(records, "doing", 15);
		// 15 waiting fill the first page: the next one is empty, and the rows stay.
		loadMore(records, "doing", 15);
		assertTrue(cashList(records, "doing").isShown());
		// Deletes pending rows down to one; counts fall 14, 13 and so on to 1, since fewer than a
		// page remain.
		for (int left = 14; left > 0; left--) {
			deleteFirst(records, "doing", left);
		}
		records.findViewById(R.id.tv_select_history).performClick();
		// The 16 cancelled withdrawals show as 15 on the first history page, and load-more brings
		// the 16th.
		assertTrue(AppDriver.waitFor(() -> cashList(records, "his") != null && AppDriver.count(cashList(records, "his")) == 15));
		loadMore(records, "his", 16);
		deleteFirst(records, "his", 15);
	}

	@Test
	public void topUpSurvivesABadAmountAndALostNetworkAndTheRecordsAskALostPageAgain() {
		register();
		bindPhone(AppDriver.launch(BindActivity.class, null));
		setPayPassword(AppDriver.launch(PayPasswordActivity.class, null), "654321");
		PayToAccountActivity pay = AppDriver.launch(PayToAccountActivity.class, null);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(pay).contains("0.0元")));
		// A lone "." is refused like an empty amount.
		AppDriver.type(pay, R.id.et_money, ".");
		pay.findViewById(R.id.bt_commit).performClick();
		toast("请输入金额！");
		AppDriver.type(pay, R.id.et_money, "1");
		AppDriver.network(false);
		// The request is sent while the network is off; it fails with the network toast, and the
		// progress dialog must be gone.
		pay.findViewById(R.id.bt_commit).performClick();
		AppDriver.network(true);
		toast("网络故障！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Each pass leaves one unpaid order and one balance change, so after 16 passes both record
		// lists have more than a 15-row page.
		for (int i = 1; i <= 16; i++) {
			// Cleared first because every pass expects the same cancel toast.
			ShadowToast.reset();
			pay.findViewById(R.id.bt_commit).performClick();
			toast("用户中途取消");
			backend.Backend.setBalance(uid, i);
		}
		askALostPageAgain(AppDriver.launch(PayRecordActivity.class, null).findViewById(R.id.payrcorde_list));
		askALostPageAgain(AppDriver.launch(PaymentsActivity.class, null).findViewById(R.id.payment_list));
	}

	@Test
	public void theBankScreensCodeCountdownEndsWithTheScreen() {
		register();
		bindPhone(AppDriver.launch(BindActivity.class, null));
		ActivityController<SetBankActivity> screen = Robolectric.buildActivity(SetBankActivity.class).setup();
		TextView code = screen.get().findViewById(R.id.tv_send_code);
		assertTrue(AppDriver.waitFor(() -> screen.get().findViewById(R.id.edit_view).isShown()));
		code.performClick();
		toast("发送成功，请注意查收短信");
		screen.pause().stop().destroy();
		// Reads the countdown text shortly after the screen is destroyed; it must not change
		// during the next 2.5 seconds.
		AppDriver.settle(100);
		String left = code.getText().toString();
		AppDriver.settle(2500);
		assertEquals(left, code.getText().toString());
	}

	// ---- helpers of the lists and the network ----

	/** 15 rows show; a load-more lost to the network leaves them, and the next one brings the 16th. */
	private static void askALostPageAgain(View v) {
		// Expects 15 rows first; a load-more sent while offline ends with the no-data toast and
		// keeps those rows, and a second load-more brings the 16th.
		ListView list = (ListView) v;
		assertTrue(AppDriver.waitFor(() -> AppDriver.count(list) == 15));
		AppDriver.network(false);
		AppDriver.more(list).performClick();
		AppDriver.network(true);
		toast("没有数据！");
		AppDriver.more(list).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.count(list) == 16));
	}

	private static ListView cashList(CashRecordActivity records, String tab) {
		android.support.v4.app.Fragment f = records.getSupportFragmentManager().findFragmentByTag(tab);
		// Returns null until the tab's fragment exists and has a view, so callers can wait on it.
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.ordert_list);
	}

	private static boolean loading(CashRecordActivity records, String tab) {
		// The tab is still loading while its fragment shows progress; callers wait for this to
		// end.
		return ((cn.pelledor.base.BaseFragment) records.getSupportFragmentManager().findFragmentByTag(tab)).isProgressShowing();
	}

	/** Taps load-more on a withdrawal records tab; once it has its answer the tab shows this many rows. */
	private static void loadMore(CashRecordActivity records, String tab, int rows) {
		// The load-more control must be visible before it is tapped.
		assertEquals(View.VISIBLE, AppDriver.more(cashList(records, tab)).getVisibility());
		AppDriver.more(cashList(records, tab)).performClick();
		assertTrue(AppDriver.waitFor(() -> !loading(records, tab)));
		assertEquals(rows, AppDriver.count(cashList(records, tab)));
	}

	/** Deletes the first row of a withdrawal records tab; once reloaded the tab shows this many rows. */
	private static void deleteFirst(CashRecordActivity records, String tab, int rows) {
		ListView list = cashList(records, tab);
		// Cleared first because the deletion before this one showed the same toast.
		ShadowToast.reset();
		// Position 1 is taken as the first record, as in the pending-withdrawal test.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		dialogButton(R.id.positiveButton).performClick();
		toast("删除成功！");
		assertTrue(AppDriver.waitFor(() -> !loading(records, tab)));
		assertEquals(rows, AppDriver.count(list));
	}
}
