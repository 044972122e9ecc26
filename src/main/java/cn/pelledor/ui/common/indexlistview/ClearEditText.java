/*
 * An EditText that shows a delete icon as its right compound drawable only while it holds text. A
 * TextWatcher keeps the icon in step with the text. A touch released over the icon's area clears
 * the text, which in turn hides the icon again.
 */
package cn.pelledor.ui.common.indexlistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.pelledor.R;

/**
 * EditText with a clear icon on the right, shown while there is text; touching it empties the
 * field.
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearDrawable = getResources().getDrawable(R.drawable.icon_edittext_delete);
		// Bounds have to be set by hand because setCompoundDrawables, unlike the intrinsic-bounds
		// variant, draws with the drawable's current bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		// Applies the state for text already set from XML.
		setClearIconVisible(length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setClearIconVisible(s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger lifting counts, and only while the icon is showing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The icon lies between the right padding and the total right padding; e.g. with width
			// 300, paddingRight 10 and total right padding 50, x must be between 250 and 290.
			boolean onIcon = event.getX() > getWidth() - getTotalPaddingRight()
					&& event.getX() < getWidth() - getPaddingRight();
			if (onIcon) {
				// Clearing triggers onTextChanged, which removes the icon.
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables are passed back unchanged; only the right one is
		// swapped.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}
}
