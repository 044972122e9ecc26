/*
 * Base fragment that holds an optional result listener, a back-press hook and one reusable
 * progress dialog. Every showProgressDialog overload ends in the four-argument version, which
 * closes any dialog already showing, creates the dialog on first use, sets its cancel rules and
 * then shows it. isProgressShowing and dismissDialog act on that same dialog and do nothing when
 * it was never created.
 */
package cn.pelledor.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import cn.pelledor.ui.common.CustomeProgressDialog;

public class BaseFragment extends Fragment {

    /**
     * Created on the first show and reused after that, so it stays bound to the activity that was
     * current at that moment.
     */
    private CustomeProgressDialog progressDialog;
    /**
     * Null until a caller sets it; it is protected so subclasses can read it directly.
     */
    protected OnfragmentResultListener listener = null;

    public void setFragmentResultListener(OnfragmentResultListener listener) {
        this.listener = listener;
    }

    public OnfragmentResultListener getFragmentResultListener() {
        return this.listener;
    }

    /**
     * The base version returns false; subclasses can override it to return true.
     */
    public boolean onBackPressed() {
        return false;
    }

    public interface OnfragmentResultListener {
        void OnFragmentResult(int requestCode, int resultState, Intent data);
    }

    public void showProgressDialog(String msg) {
        // Defaults: touching outside does not cancel, back does cancel, and cancelling leaves the
        // activity open.
        showProgressDialog(msg, false, true, false);
    }

    public void showProgressDialog(String msg, boolean canFinishActivity) {
        showProgressDialog(msg, false, true, canFinishActivity);
    }

    public void showProgressDialog(final String msg, boolean cancelOnTouch, boolean isBackCancel,
                                   final boolean canFinishActivity) {

        if (this == null) {
            return;
        }

        // The reused dialog is closed first so its settings and message are replaced before it
        // shows again.
        if (isProgressShowing()) {
            dismissDialog();
        }

        if (progressDialog == null) {
            progressDialog = new CustomeProgressDialog(getActivity());
        }

        progressDialog.setCancelable(isBackCancel);
        progressDialog.setCanceledOnTouchOutside(cancelOnTouch);
        // The listener is replaced on each call, so the canFinishActivity value from the latest
        // call is the one that applies.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (this == null) {
                    return;
                }
                if (canFinishActivity) {
                    getActivity().finish();
                }
            }
        });

        progressDialog.showProgress(getActivity(), msg);
        // The window manager throws BadTokenException when the host window token is no longer
        // valid; it is caught, so the dialog just does not appear.
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }

    }

    public boolean isProgressShowing() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }

        return false;
    }

    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
