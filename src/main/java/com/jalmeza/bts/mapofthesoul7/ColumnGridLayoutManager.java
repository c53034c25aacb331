/*
 * A GridLayoutManager that keeps the requested column count in columns and, while attached to a
 * RecyclerView, lays out with a span count derived from it. setSpanCount records the count,
 * onAttachedToWindow stores a weak reference to the view and applies computeSpanCount, and a
 * one-shot layout listener repeats that once the view has a width.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columns;
	/**
	 * Starts empty, so computeSpanCount returns its argument unchanged before attach and after
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int computeSpanCount(int columnCount) {
		int spanCount;
		RecyclerView recyclerView;
		if (null == (recyclerView = recyclerViewRef.get()))
			return columnCount;

		// Zero width means the view is not laid out yet; each such call adds a listener that
		// recomputes after layout.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
			return columnCount;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.isLandscape(context)) {
			int width = recyclerView.getWidth();
			// Example: width 1800, portrait width 1000, columnCount 2 gives 500; candidates 2, 3,
			// 4 give diffs 400, 100, 50; candidate 5 gives 140, above 50, so the loop breaks and 4
			// is used.
			int columnWidth = DisplayUtils.getPortraitWidth(context) / columnCount;
			spanCount = columnCount;
			int bestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			// pick the span count whose column width is closest to the portrait column width,
			// stopping as soon as the difference starts growing again
			for (int offset = 0; offset < 9; offset++) {
				int candidate = columnCount + offset;
				int diff = Math.abs(width / candidate - columnWidth);
				if (diff < bestDiff) {
					spanCount = candidate;
					bestDiff = diff;
				} else if (diff > lastDiff) {
					break;
				}

				lastDiff = diff;
			}
		} else {
			spanCount = columnCount;
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		// the computed count bypasses setSpanCount, so that columns keeps the given count.
		super.setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spans) {
		super.setSpanCount(spans);
		columns = spans;//把列数自己保存起来
	}

	protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public LayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Before Jelly Bean only this deprecated removal method exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// as in onAttachedToWindow, the computed count leaves columns at the given count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
	}
}
