/*
 * Layers pull-to-refresh and load-more on a ListView using a header and a footer view.
 * onTouchEvent resizes the header by changing its layout height and decides on release whether to
 * refresh. The scroll listener and the footer click both lead to startLoadMore. mRefreshing and
 * mLoading keep refresh and load-more from overlapping or starting twice until the listener calls
 * stopRefresh or stopLoadMore. The header's layout height is the only record of how far it is
 * pulled.
 */
package cn.pelledor.ui.common.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelledor.R;

/**
 * ListView with a pull-down header (layout xlistview_header) and a load-more footer (layout
 * xlistview_footer). Pulling the header past its full height and releasing calls onRefresh;
 * when load-more is enabled, a click on the footer or a scroll that stops at the end of the list
 * calls onLoadMore. Callers end either state with stopRefresh / stopLoadMore.
 */
public class PullToRefreshListView extends ListView implements IPullToRefresh {

	/**
	 * The header grows by finger travel divided by 1.8, so it trails the finger.
	 */
	private static final float PULL_RATIO = 1.8f;

	private OnRefreshListener mListener;
	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private View mHeaderProgress;
	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	/**
	 * Full height of the header content, read from its layout params; pulling beyond it arms a
	 * refresh.
	 */
	private int mHeaderHeight;
	/**
	 * -1 means no touch is being tracked.
	 */
	private float mLastY = -1;

	private boolean mRefreshEnable = true;
	private boolean mLoadEnable = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private String mHeaderNormal, mHeaderLoading, mFooterNormal, mFooterLoading;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderNormal = context.getString(R.string.xlistview_header_hint_normal);
		mHeaderLoading = context.getString(R.string.xlistview_header_hint_loading);
		mFooterNormal = context.getString(R.string.xlistview_footer_hint_normal);
		// Load-more reuses the header's loading text until setFooterTipLabel changes it.
		mFooterLoading = mHeaderLoading;

		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// The header starts collapsed and is added as not selectable.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		// The footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		// Registered through super, so the list's own scroll listener slot holds this one.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	public void setPullRefreshEnable(boolean enable) {
		mRefreshEnable = enable;
		if (!enable) {
			// Collapses a header that may be half pulled; refreshing can still be started in code.
			setHeaderHeight(0);
		}
	}

	@Override
	public void setPullLoadEnable(boolean enable) {
		mLoadEnable = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// A load in progress keeps its progress view; otherwise the footer shows the normal text.
		if (!mLoading) {
			showFooterLoading(false);
		}
	}

	@Override
	public void startRefreshing() {
		mRefreshing = true;
		// Opens the header to full height and scrolls to the top before the listener is told.
		setHeaderHeight(mHeaderHeight);
		showHeaderLoading(true);
		setSelection(0);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	@Override
	public void startRefreshingAndScrollBack() {
		// Does exactly what startRefreshing does.
		startRefreshing();
	}

	@Override
	public void stopRefresh() {
		mRefreshing = false;
		showHeaderLoading(false);
		setHeaderHeight(0);
	}

	@Override
	public void stopLoadMore() {
		mLoading = false;
		showFooterLoading(false);
	}

	@Override
	public void setHeaderTipLabel(String normal, String loading) {
		mHeaderNormal = normal;
		mHeaderLoading = loading;
		showHeaderLoading(mRefreshing);
	}

	@Override
	public void setFooterTipLabel(String normal, String loading) {
		mFooterNormal = normal;
		mFooterLoading = loading;
		showFooterLoading(mLoading);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move without a recorded down starts from its own position, so its dy is 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = mHeaderView.getLayoutParams().height;
			// Pulling only works at the top of the list; once the header is partly open, upward
			// moves shrink it too.
			if (mRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
					&& (visible > 0 || dy > 0)) {
				// E.g. header at 0 and dy = 90 gives 90 / 1.8 = 50 px; the result never drops
				// below 0.
				setHeaderHeight((int) Math.max(0, visible + dy / PULL_RATIO));
				mHeaderHint.setText(mHeaderView.getLayoutParams().height > mHeaderHeight
						? getContext().getString(R.string.xlistview_header_hint_ready) : mHeaderNormal);
				// Keeps the list pinned to the top, and returning true stops the list from
				// scrolling during the pull.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && mHeaderView.getLayoutParams().height > 0) {
				// Released past full height starts a refresh; a shorter pull, or one with refresh
				// disabled, just collapses the header.
				if (mRefreshEnable && mHeaderView.getLayoutParams().height > mHeaderHeight) {
					startRefreshing();
				} else {
					setHeaderHeight(0);
					mHeaderHint.setText(mHeaderNormal);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Ignored while disabled, while a load is already running, or while a refresh is running.
		if (!mLoadEnable || mLoading || mRefreshing) {
			return;
		}
		mLoading = true;
		showFooterLoading(true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// Writes the header view's own height, which collapses or expands the whole header row.
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}

	private void showHeaderLoading(boolean loading) {
		mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mHeaderHint.setText(loading ? mHeaderLoading : mHeaderNormal);
	}

	private void showFooterLoading(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(loading ? mFooterLoading : mFooterNormal);
	}
}
