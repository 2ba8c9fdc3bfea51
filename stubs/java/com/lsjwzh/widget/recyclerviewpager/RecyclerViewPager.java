// Small replacement for com.lsjwzh recyclerviewpager: a RecyclerView that settles on whole pages.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewPager extends RecyclerView {

	private float triggerOffset = 0.25f;
	private float flingFactor = 0.15f;
	private boolean singlePageFling;
	private int dragStartPosition = NO_POSITION;

	public RecyclerViewPager(Context context) {
		super(context);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs) {
		// In this stub, the layout attributes are never read, so trigger offset, fling factor and
		// single-page fling keep their field defaults unless the setters are called. The library
		// instead reads its own styleable attributes for these three settings from the attribute
		// set.
		super(context, attrs);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// part of a page a drag must cover to move to the next one
	public void setTriggerOffset(float triggerOffset) {
		this.triggerOffset = triggerOffset;
	}

	// pages moved per pixel/second of fling velocity and page size
	public void setFlingFactor(float flingFactor) {
		this.flingFactor = flingFactor;
	}

	public void setSinglePageFling(boolean singlePageFling) {
		this.singlePageFling = singlePageFling;
	}

	// adapter position of the page nearest the centre, NO_POSITION when empty
	public int getCurrentPosition() {
		int centre = isHorizontal() ? getWidth() / 2 : getHeight() / 2;
		int position = NO_POSITION;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childCentre = isHorizontal() ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
			int distance = Math.abs(childCentre - centre);
			if (distance < bestDistance) {
				bestDistance = distance;
				position = getChildAdapterPosition(child);
			}
		}
		return position;
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		int from = dragStartPosition != NO_POSITION ? dragStartPosition : getCurrentPosition();
		if (from == NO_POSITION)
			return super.fling(velocityX, velocityY);
		dragStartPosition = NO_POSITION;
		int velocity = isHorizontal() ? velocityX : velocityY;
		int pageSize = Math.max(1, isHorizontal() ? getWidth() : getHeight());
		int pages = singlePageFling ? 1 : Math.max(1, Math.round(Math.abs(velocity) * flingFactor / pageSize));
		scrollToPage(from + Integer.signum(velocity) * pages);
		return true;
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (state == SCROLL_STATE_DRAGGING) {
			dragStartPosition = getCurrentPosition();
		} else if (state == SCROLL_STATE_IDLE && dragStartPosition != NO_POSITION) {
			// a drag ended without a fling: move on when it passed the trigger offset
			int target = getCurrentPosition();
			View start = getLayoutManager().findViewByPosition(dragStartPosition);
			if (start != null) {
				int moved = isHorizontal() ? getPaddingLeft() - start.getLeft() : getPaddingTop() - start.getTop();
				int trigger = Math.round(triggerOffset * (isHorizontal() ? start.getWidth() : start.getHeight()));
				target = dragStartPosition + (moved > trigger ? 1 : moved < -trigger ? -1 : 0);
			}
			dragStartPosition = NO_POSITION;
			scrollToPage(target);
		}
	}

	private void scrollToPage(int position) {
		position = Math.max(0, Math.min(position, getAdapter().getItemCount() - 1));
		View page = getLayoutManager().findViewByPosition(position);
		if (page == null)
			smoothScrollToPosition(position);
		else if (isHorizontal())
			smoothScrollBy(page.getLeft() - getPaddingLeft(), 0);
		else
			smoothScrollBy(0, page.getTop() - getPaddingTop());
	}

	private boolean isHorizontal() {
		return getLayoutManager().canScrollHorizontally();
	}
}
