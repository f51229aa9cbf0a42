/*
 * Lays out a RecyclerView grid that can widen its column count to fit the view, treating the count
 * passed to the constructor as the minimum. On attach it keeps a weak reference to the view and
 * recalculates the count; if the view has no width yet, a one-shot global layout listener repeats
 * the calculation after layout. The minimum stays in the spanCount field while GridLayoutManager
 * holds the live count.
 */
package com.velvino.lgujihanaudyofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int spanCount;

	/**
	 * Weak so the manager does not keep a view alive; detaching clears it, and calculateSpanCount
	 * then returns the minimum.
	 */
	protected WeakReference<RecyclerView> recyclerView;

	public ColumnGridLayoutManager(Context context, int numColumns) {
		super(context, numColumns);
		recyclerView = new WeakReference<>(null);
	}

	protected final int calculateSpanCount(int minimumNumColumns) {
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return minimumNumColumns;
		}
		if (recyclerView.getWidth() == 0) {
			// An unmeasured view cannot be sized, so the listener repeats the calculation once
			// layout gives it a width.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return minimumNumColumns;
		}
		Context context = recyclerView.getContext();
		if (!DisplayUtils.shouldAdjustColumns(context)) {
			return minimumNumColumns;
		}
		int result = minimumNumColumns;
		int recyclerViewWidth = recyclerView.getWidth();
		// Example: aim 400 and view width 1600 give differences 400, 133 and 0 for 2, 3 and 4
		// columns, then 80 for 5, so the loop stops and returns 4; at most minimum+8 columns are
		// tried.
		int columnWidthToAim = DisplayUtils.getScreenWidth(context) / minimumNumColumns;
		int diffAtPreviousNumOfColumns = Integer.MAX_VALUE;
		int diffAtCurrentNumOfColumns = Integer.MAX_VALUE;
		// Picks the column count whose column width comes closest to the aimed width, stopping once the difference grows.
		for (int columnNumIncrement = 0; columnNumIncrement < 9; columnNumIncrement++) {
			int diffAtPossibleResult = Math.abs(recyclerViewWidth / (minimumNumColumns + columnNumIncrement) - columnWidthToAim);
			if (diffAtPossibleResult < diffAtCurrentNumOfColumns) {
				diffAtCurrentNumOfColumns = diffAtPossibleResult;
				result = minimumNumColumns + columnNumIncrement;
			} else if (diffAtPossibleResult > diffAtPreviousNumOfColumns) {
				break;
			}
			diffAtPreviousNumOfColumns = diffAtPossibleResult;
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<>(recyclerView);
		// Starts from the stored minimum rather than the live count, so attaching again does not
		// keep raising the column count.
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The field keeps the minimum: only the first call, from GridLayoutManager's constructor,
		// sets it, which is how numColumns reaches it. An initializer on the field would wipe that
		// value.
		if (this.spanCount == 0) this.spanCount = spanCount;
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerView = new WeakReference<>(null);
	}

	/**
	 * Holds a strong reference to the view only until its first callback removes it.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * removeGlobalOnLayoutListener is the only removal method below API 16; the recalculated
		 * count goes through this class's setSpanCount, which leaves the stored minimum unchanged
		 * because it is already set.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			RecyclerView v = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager())
					.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
}
