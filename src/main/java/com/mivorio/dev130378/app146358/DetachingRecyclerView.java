/*
 * A RecyclerView that lets go of its adapter each time it is detached from the window, after the
 * normal detach work has run.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This subclass overrides onDetachedFromWindow() to detach the adapter when detached from the
 * window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}
	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null with true removes and recycles the current item views, so a view that is
		// attached again shows nothing until an adapter is set.
		swapAdapter(null, true);
	}
}
