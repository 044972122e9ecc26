/*
 * Extends the platform date dialog with an optional listener. The listener hears every change the
 * user makes in the picker, not only the final confirmed date.
 */
package cn.pelledor.ui.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that also reports each change of the shown date (month 0-based).
 */
public class MyDatePicker extends DatePickerDialog {

	private DateChangeListener mDateChangeListener;

	public MyDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	public void setDateChangeListener(DateChangeListener listener) {
		mDateChangeListener = listener;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// The base call runs first so the dialog's own handling of the change still happens before
		// the listener is told.
		super.onDateChanged(view, year, month, day);
		// With no listener set, only the platform behaviour remains.
		if (mDateChangeListener != null) {
			mDateChangeListener.onDateChange(view, year, month, day);
		}
	}

	public interface DateChangeListener {
		void onDateChange(View v, int year, int month, int day);
	}
}
