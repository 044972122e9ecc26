/*
 * Lets the user type up to 140 characters of feedback, showing how many characters remain, and
 * sends it under token 23 with the logged-in user's name or an empty uid. The text watcher warns
 * on overflow and trims the text, refreshCount colours the remaining number, and a successful
 * reply closes the screen.
 */
package cn.pelledor.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelledor.GApp;
import cn.pelledor.R;
import cn.pelledor.base.BaseActivity;
import cn.pelledor.network.http.UICallBack;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.ToastUtil;

/**
 * 意见反馈界面
 * 
 */
public class SuggestActivity extends BaseActivity implements UICallBack,
		View.OnClickListener {
	/** 文字剩余数量统计 */
	TextView countTv;
	/** 内容输入控件 */
	EditText contentEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feeback);
		findViewById(R.id.include_more).setVisibility(View.INVISIBLE);
		findViewById(R.id.include_back).setOnClickListener(this);
		findViewById(R.id.include_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.include_title)).setText("意见反馈");
		findViewById(R.id.tv_commit_feedback).setOnClickListener(this);
		countTv = (TextView) findViewById(R.id.tv_count);
		contentEt = (EditText) findViewById(R.id.et_feedback);
		contentEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					int n = s.length();
					// Above 140 characters only a warning is shown; afterTextChanged then cuts the
					// excess.
					if (n > 140) {
						ToastUtil.showShort("超过了规定字数！");
					} else if (n <= 140) {
						// For example, 100 characters typed gives refreshCount(40).
						refreshCount(140 - n);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (contentEt.getText() != null
						&& contentEt.getText().length() > 140) {
					// Deleting everything past index 140 fires onTextChanged again with length
					// 140, so the counter then shows 0.
					editable.delete(140, contentEt.getText().length());
				}
			}
		});
	}

	/**
	 * 统计字数
	 * 
	 * @param count
	 */
	private void refreshCount(int count) {
		String prefix = "您还可以输入";
		String all = prefix + count + "个字";
		SpannableString sb = new SpannableString(all);
		// The span covers only the number, from the end of the prefix up to the last two
		// characters of the text. With count 40 it colours indices 6 to 8.
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.color_orange)), prefix.length(), all.length() - 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countTv.setText(sb);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_commit_feedback:
			String text = contentEt.getText().toString();
			if (text == null || "".equals(text)) {
				ToastUtil.showShort("不能提交空内容！");
			} else if (text.length() > 140) {
				ToastUtil.showShort("不能提交超过140个字！");
			} else {
				// Guests send an empty uid; logged-in users send their uname.
				String uid = "";
				if (GApp.instance().isLogin()) {
					uid = GApp.instance().getUserInfo().uname;
				}
				showProgressDialog("正在发送...");
				GApp.instance().getWtHttpManager()
						.sendFeedBack(this, text, uid, 23);
			}
			break;
		case R.id.include_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(int token) {
		dismissDialog();
	}

	@Override
	public void onSuccessful(ResultData resultData, int taskId, int token) {
		dismissDialog();
		switch (token) {
		// Token 23 is the value passed to sendFeedBack.
		case 23:
			if (resultData != null) {
				if (resultData.isSuccess()) {
					ToastUtil.showShort("提交成功,感谢您的反馈！");
					finish();
				} else {
					ToastUtil.showShort(resultData.messageDes);
				}
			}
			break;
		}
	}

	@Override
	public void onNetError(int responseCode, String errorDesc, int token) {
		dismissDialog();
		ToastUtil.showShort("网络故障，请检查！");
	}

	/**
	 * 外部启动该界面
	 * 
	 * @param context
	 */
	public static void startSuggestActivity(Context context) {
		Intent intent = new Intent(context, SuggestActivity.class);
		context.startActivity(intent);
	}
}
