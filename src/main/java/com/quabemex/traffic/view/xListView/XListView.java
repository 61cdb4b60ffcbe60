/*
 * Touches drive both ends of the list. While the list is at its top, vertical drag grows or
 * shrinks the header content's height. On release the header either starts a refresh, if it is
 * taller than its layout height, or collapses. At the bottom, upward drag adds up in mFooterPull,
 * and a release past the threshold starts a load. mRefreshing and mLoading block repeats until the
 * caller answers with stopRefresh or stopLoadMore. The list is its own scroll listener and
 * forwards scroll events to the delegate a caller sets.
 */
package com.quabemex.traffic.view.xListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabemex.traffic.R;

/**
 * ListView with a pull-down header that asks for a refresh and a footer that asks for more
 * (tap it, or pull up at the end of the list). The header is always the first row, so callers
 * read their rows at position-1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 拉动距离的阻尼 */
	private static final float OFFSET_RATIO = 1.8f;
	/** 上拉超过此距离(px)松开即加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeader;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	private int mHeaderHeight;

	private View mFooter;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;

	private boolean mPullLoadEnable, mFooterAdded, mRefreshing, mLoading;
	/**
	 * Reset to -1 on every release; ACTION_DOWN sets it again before any move is measured.
	 */
	private float mLastY = -1;
	/**
	 * Upward drag of the current gesture, in damped pixels. It is cleared on down and on release.
	 */
	private int mFooterPull;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Uses super, because the overridden setOnScrollListener below only stores the caller's
		// delegate.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeader.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeader.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		// The height from the layout is the full header height and the threshold for a release to
		// refresh. Only after it is read is the content collapsed to 0.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		addHeaderView(mHeader);

		mFooter = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooter.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooter.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Added only once, so a later adapter does not add a second footer. It goes in before
		// super.setAdapter, since older ListView versions accept footers only before an adapter is
		// set.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooter);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** 加一个横幅作为第二个表头 */
	public void addBanner(View banner, int displayWidth) {
		// The height is a third of the given width; 720 gives 240. With a banner added, the
		// caller's rows start at position 2.
		banner.setLayoutParams(new AbsListView.LayoutParams(displayWidth, displayWidth / 3));
		addHeaderView(banner);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so an extra call changes nothing.
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.GONE);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		// During a refresh only the height changes; the hint and arrow stay as startRefresh set
		// them.
		if (mRefreshing) return;
		// Past the full height, the hint switches to its ready text and the arrow turns over.
		boolean ready = lp.height > mHeaderHeight;
		mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		mHeaderArrow.setRotation(ready ? 180 : 0);
	}

	private void startRefresh() {
		mRefreshing = true;
		// Snaps the header to exactly its full height while the refresh runs.
		setHeaderHeight(mHeaderHeight);
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) mListener.onRefresh();
	}

	private void startLoadMore() {
		// Ignored while disabled or already loading. This covers footer taps as well as pulls.
		if (!mPullLoadEnable || mLoading) return;
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setVisibility(View.GONE);
		if (mListener != null) mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw, screen-based Y keeps the deltas steady while the header resizes the content
			// under the finger.
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// While a refresh runs, the drag only scrolls the list.
			if (mRefreshing) break;
			int headerShown = mHeaderContent.getLayoutParams().height;
			// Once shown, the header follows the finger both ways, so dragging up shrinks it
			// before the list scrolls. It only opens on a downward drag.
			if (getFirstVisiblePosition() == 0 && (headerShown > 0 || deltaY > 0)) {
				// Damped: a 90 px drag adds 50 px of header (90 / 1.8).
				setHeaderHeight(headerShown + (int) (deltaY / OFFSET_RATIO));
				// Keeps the header row at the top while it resizes. Returning true skips the
				// list's own scrolling for this move.
				setSelection(0);
				return true;
			}
			if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// deltaY is negative here, so the pull grows. A 180 px upward drag adds 100, past
				// the threshold of 50.
				mFooterPull -= deltaY / OFFSET_RATIO;
				if (mPullLoadEnable && !mLoading)
					mFooterHint.setText(mFooterPull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
							: R.string.xlistview_footer_hint_normal);
			}
			break;
		// Every other action, including up and cancel, counts as the release.
		default:
			mLastY = -1;
			if (!mRefreshing && mHeaderContent.getLayoutParams().height > 0) {
				if (mHeaderContent.getLayoutParams().height > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			// Loading starts only on release; startLoadMore still checks mPullLoadEnable and
			// mLoading.
			if (mFooterPull > PULL_LOAD_MORE_DELTA) startLoadMore();
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
