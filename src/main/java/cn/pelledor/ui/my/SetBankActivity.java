/*
 * Shows the user's saved bank card, or a form to enter one, and submits the form together with an
 * SMS verification code. On creation it fills the bank picker from a disk cache and then asks the
 * server for the bank list and the user's current card. Every reply arrives in onSuccessful or
 * onNetError and is routed by its token. A returned card is shown read-only; with no card the edit
 * form is shown instead, and the update button refills that form from the stored card. Sending a
 * code starts a one-second Timer whose ticks post to updateHandler, which runs a countdown against
 * Global.TIMEOUT on the main thread.
 */
package cn.pelledor.ui.my;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.Global;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.entry.BankInfo;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.BankParser;
import cn.pelledor.network.http.packet.MyBankParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.FileUtil;
import cn.pelledor.util.OptionDialog;
import cn.pelledor.util.ToastUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 银行卡信息录入界面
 */
public class SetBankActivity extends BaseActivity implements View.OnClickListener,
		UICallBack {
	/*** 获取银行卡信息的Token *** */
	private static final int TOKEN_GET_MYBANK_CODE = 40;
	/*** 获取验证码的Token *** */
	private static final int TOKEN_GET_CODE = 50;
	/*** 提交银行卡信息的Token *** */
	private static final int TOKEN_SEND = 52;
	/*** 银行列表缓存文件 *** */
	private String bankDir = Global.DATA_CACHE_DIR + "/bank";
	/*** 发送验证码按钮 *** */
	TextView sendCodeTv;
	/*** 提交 *** */
	TextView sendTv;
	/*** 选择银行的控件 *** */
	TextView bankTv;
	/*** 持卡人姓名的输入控件 *** */
	EditText unameEt;
	/*** 银行号码的输入控件 *** */
	EditText accountEt;
	/*** 验证码的输入控件 *** */
	EditText codeEt;
	/*** 银行名称 *** */
	private TextView showbankTv;
	/*** 当前显示的对话框 *** */
	private Dialog mDialog;
	/*** 银行卡列表 *** */
	ArrayList<String> bankList = new ArrayList<String>();
	/**
	 * Parallel to bankList: the id at index i belongs to the bank name at index i, and the picker
	 * uses one position to read both lists.
	 */
	ArrayList<Integer> bankIds = new ArrayList<Integer>();
	/*** 用来确定当前是否处于编辑状态 *** */
	private boolean isEdit = false;
	/*** 银行卡的卡号 *** */
	private TextView accountTv;
	/*** 银行卡的卡主姓名 *** */
	private TextView unameTv;
	/*** 修改银行卡的按钮 *** */
	private TextView updateTv;
	/*** 删除银行卡的按钮 *** */
	private TextView delTv;
	/*** 本地保存的银行卡信息 *** */
	BankInfo myBankInfo = null;
	/*** 选中的银行ID *** */
	int bid = 0;
	/*** 计时器 ***/
	int time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank);
		initView();
	}

	@Override
	protected void onDestroy() {
		// The countdown must not outlive the screen.
		timer.cancel();
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("银行卡");
		sendCodeTv = (TextView) findViewById(R.id.tv_send_code);
		sendCodeTv.setOnClickListener(this);
		sendTv = (TextView) findViewById(R.id.tv_send);
		sendTv.setOnClickListener(this);
		bankTv = (TextView) findViewById(R.id.tv_bank);
		bankTv.setOnClickListener(this);
		unameEt = (EditText) findViewById(R.id.tv_uname_input);
		accountEt = (EditText) findViewById(R.id.tv_account_input);
		codeEt = (EditText) findViewById(R.id.tv_check_code_input);
		initShowBank();
		// The timer is created here so that onDestroy and the code-sending success branch always
		// have an instance to cancel or schedule on.
		timer = new Timer();
		// The cache is loaded first so the picker has entries before getBankList answers; a
		// successful network reply later replaces both lists.
		loadBank();
		getBankList();
		getMyBank();
	}

	private void initShowBank() {
		showbankTv = (TextView) findViewById(R.id.tv_bank_name);
		accountTv = (TextView) findViewById(R.id.tv_account);
		unameTv = (TextView) findViewById(R.id.tv_uname);
		updateTv = (TextView) findViewById(R.id.tv_update_bank);
		delTv = (TextView) findViewById(R.id.tv_del_bank);
		updateTv.setOnClickListener(this);
		delTv.setOnClickListener(this);
	}

	private void initData(BankInfo bank) {
		if (bank != null) {
			if (!isEdit) {
				// Spaces are stripped and the number is regrouped into blocks of four, each
				// followed by a space. For example, 18 digits give groupCount = ceil(4.5) = 5:
				// blocks 0 to 3 take four characters each, and the last block has yu = 18 % 4 = 2,
				// so it takes substring(16, 18).
				String bno = bank.account.replace(" ", "");
				StringBuilder sb = new StringBuilder("");
				int blen = bno.length();
				double groupCount = Math.ceil(bno.length() / 4.0);
				for (int i = 0; i < groupCount; i++) {
					String group;
					if (i >= (groupCount - 1)) {
						int yu = blen % 4;
						group = bno.substring(i * 4, i * 4 + yu);
						// When the length is a multiple of four, yu is 0 and the substring above
						// is empty, so the full four-character block is taken instead. For 16
						// digits the last block is substring(12, 16).
						if (yu == 0) {
							group = bno.substring(i * 4, (i + 1) * 4);
						}
					} else {
						group = bno.substring(i * 4, (i + 1) * 4);
					}
					sb.append(group + " ");
				}
				showbankTv.setText("银行：" + bank.bankName);
				unameTv.setText("姓名：" + bank.uname);
				accountTv.setText("卡号：" + sb);
				// The card is kept only in display mode, so the update button can refill the form
				// from it later.
				myBankInfo = bank;
			} else {
				bankTv.setText(bank.bankName);
				unameEt.setText(bank.uname);
				accountEt.setText(bank.account);
				// Presetting bid to the card's bank lets commit pass its bank check without
				// choosing a bank again.
				bid = bank.bankId;
			}
		}
	}

	private void loadBank() {
		// The lists are replaced only when the parser produces a non-null list, so an absent or
		// unreadable cache leaves them as they are.
		String json = FileUtil.readFile(bankDir);
		BankParser p = new BankParser();
		p.parser(json);
		ArrayList<BankInfo> banks = p.banks;
		if (banks != null) {
			bankList.clear();
			bankIds.clear();
			for (int i = 0; i < banks.size(); i++) {
				bankList.add(banks.get(i).bankName);
				bankIds.add(banks.get(i).bankId);
			}
		}
	}

	private void delBank() {
		showProgressDialog("请稍后...");
		// Token 34 routes the reply to the delete branch of onSuccessful.
		GApp.instance().getWtHttpManager().delMyBank(this, 34);
	}

	private void showEdit() {
		findViewById(R.id.show_view).setVisibility(View.GONE);
		findViewById(R.id.edit_view).setVisibility(View.VISIBLE);
	}

	private void showBank() {
		findViewById(R.id.show_view).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_view).setVisibility(View.GONE);
	}

	/**
	 * 外部调用启动Activity
	 * 
	 * @param context
	 */
	public static void startSetBankActivity(Context context) {
		Intent intent = new Intent(context, SetBankActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCancel(int token) {
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		// The tokens here must match the literals passed in delBank (34) and getBankList (39).
		switch (token) {
		case TOKEN_GET_MYBANK_CODE:// 获取我的银行卡信息的Token
			if (resultData != null) {
				if (resultData.isSuccess()) {
					MyBankParser p = (MyBankParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					BankInfo bankInfo = p.bank;
					if (bankInfo != null) {
						// isEdit is reset so that initData fills the read-only fields rather than
						// the form.
						isEdit = false;
						showBank();
						initData(bankInfo);
					} else {
						showEdit();
					}
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case TOKEN_GET_CODE:// 获取验证码的token
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("发送成功，请注意查收短信");
					// Ticks start immediately and repeat every 1000 ms. Each tick increments time
					// on the timer thread and posts a message, so the button text is changed only
					// on the main thread.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							time++;
							updateHandler.sendEmptyMessage(1);
						}
					}, 0, 1000);
				} else {
					// Resetting time to 0 lets the send-code button accept another tap after
					// getCode set it to 1.
					time = 0;
					ToastUtil.showShort(resultData.messageDes);
				}
			} else {
				time = 0;
			}
			break;
		case TOKEN_SEND:// 提交的token
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("提交成功！");
					finish();
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		case 34:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("删除成功！");
					finish();
				} else {
					ToastUtil.showShort(resultData.messageDes);
					if (resultData.code == -2) {
						// A result code of -2 sends the user to the login screen with request code
						// 33.
						LoginActivity.startLoginActivity(this, 33);
					}
				}
			}
			break;
		case 39:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					BankParser p = (BankParser) resultData.inflater();
					p.parser(resultData.getDataStr());
					ArrayList<BankInfo> banks = p.banks;
					if (banks != null) {
						bankList.clear();
						bankIds.clear();
						for (int i = 0; i < banks.size(); i++) {
							bankList.add(banks.get(i).bankName);
							bankIds.add(banks.get(i).bankId);
						}
						// The raw response text is written to the cache file that loadBank parses
						// on the next launch.
						final String resString = resultData.getDataStr();
						updateHandler.post(new Runnable() {
							@Override
							public void run() {
								FileUtil.saveFile(bankDir, resString);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		time = 0;
		dismissDialog();
		// Every network failure resets time, but only requests other than the background card and
		// bank-list loads show a toast and restore the send-code button.
		if (token != TOKEN_GET_MYBANK_CODE && token != 39) {
			ToastUtil.showShort("请检查网络");
			sendCodeTv.setClickable(true);
			sendCodeTv.setText("获取验证码");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_del_bank:
			mDialog = OptionDialog.showSingleDialog(SetBankActivity.this,
					"删除提示", "是否要删除银行？", "确定", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.dismiss();
							delBank();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.dismiss();
						}
					});
			break;
		case R.id.tv_update_bank:
			isEdit = true;
			showEdit();
			initData(myBankInfo);
			break;
		case R.id.tv_send_code:
			// A non-zero time means a code request is still pending or the countdown is running.
			if (time == 0) {
				getCode();
			} else {
				ToastUtil.showShort("请等待" + Global.TIMEOUT + "秒之后在操作");
			}
			break;
		case R.id.tv_send:
			commit();
			break;
		case R.id.include_back:
			onBackPressed();
			break;
		case R.id.tv_bank:
			mDialog = OptionDialog.showSelectDialog(SetBankActivity.this,
					bankList, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The row id is used as the index into both parallel lists, so the
							// name shown and the bid stay paired.
							int pos = (int) id;
							bankTv.setText(bankList.get(pos));
							bid = bankIds.get(pos);
							mDialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
			break;
		default:
			break;
		}
	}

	Timer timer;
	/** UI刷新的handler */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (sendCodeTv != null) {
				sendCodeTv.setClickable(false);
				// Remaining seconds equal Global.TIMEOUT minus the ticks counted so far. For
				// example, if TIMEOUT were 60 and time were 2, the button would read 58 seconds.
				int yu = Global.TIMEOUT - time;
				if (yu > 0) {
					sendCodeTv.setText("剩余" + yu + "秒");
				} else {
					// When the countdown runs out, the ticks stop, time goes back to 0, and the
					// button is re-enabled.
					timer.cancel();
					// 已取消的Timer不能再次调度，换一个新的
					timer = new Timer();
					time = 0;
					sendCodeTv.setClickable(true);
					sendCodeTv.setText("获取验证码");
				}
			}
		}
	};

	/**
	 * 获取银行列表的地方
	 */
	private void getBankList() {
		GApp.instance().getWtHttpManager()
				.getBankList(this, 39);
	}

	/**
	 * 获取我的银行卡信息
	 */
	private void getMyBank() {
		GApp.instance().getWtHttpManager()
				.getMyBankInfo(this, TOKEN_GET_MYBANK_CODE);
	}

	/**
	 * 发送验证码
	 */
	private void getCode() {
		showProgressDialog("正在发送验证码...");
		// Setting time to 1 before the request makes onClick reject repeated taps while the
		// request is pending.
		time = 1;
		GApp.instance().getWtHttpManager()
				.sendCodeForChangeBank(this, TOKEN_GET_CODE);
	}

	/**
	 * 提交数据至服务器
	 */
	private void commit() {
		String uname = unameEt.getText().toString();
		String account = accountEt.getText().toString();
		String codes = codeEt.getText().toString();
		// The checks run in a fixed order (bank, account, name, code), and only the first failure
		// is shown.
		if (bid == 0) {
			ToastUtil.showShort("请选择银行！");
		} else if (account == null || "".equals(account)) {
			ToastUtil.showShort("银行账户不能为空！");
		} else if (uname == null || "".equals(uname)) {
			ToastUtil.showShort("姓名不能为空！");
		} else if (codes == null || "".equals(codes)) {
			ToastUtil.showShort("验证码不能为空！");
		} else {
			// The code text is converted with Integer.valueOf before sending, so the server
			// receives it as a number.
			GApp.instance()
					.getWtHttpManager()
					.saveBankInfo(this, bid, account,
							uname, Integer.valueOf(codes), TOKEN_SEND);
		}
	}

}
