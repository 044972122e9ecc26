/*
 * Gives every activity registration with AppManager from onCreate to onDestroy, plus one reusable
 * progress dialog per activity. The dialog is created on the first showProgressDialog, kept in a
 * field, and dismissed again before each new show and on destroy.
 */
package cn.pelledor.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.pelledor.ui.common.CustomeProgressDialog;

/**
 * Base for every activity: registers itself with AppManager while alive and shares one lazily
 * created progress dialog, shown the way BaseFragment shows it.
 */
public class BaseActivity extends FragmentActivity {

    private CustomeProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is attached to this activity's window, so it is closed before the activity
        // goes away rather than left showing.
        dismissDialog();
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Back closes the dialog, touching outside does not. A dialog already showing is replaced.
     */
    public void showProgressDialog(String msg) {
        // A finishing activity's window may already be gone, so nothing is shown then.
        if (isFinishing()) {
            return;
        }
        dismissDialog();
        if (progressDialog == null) {
            // Created once and reused; later calls only re-apply the settings and show it again.
            progressDialog = new CustomeProgressDialog(this);
        }
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // show() throws BadTokenException when the activity window is gone; it is only logged.
        try {
            progressDialog.showProgress(this, msg);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
