/*
 * Grid layout manager that, on large screens, picks a column count so that items in the
 * RecyclerView stay close to the width they would have with the default span across the full
 * screen. The count is computed when the manager is attached. If the view has no width yet, a
 * one-shot global layout listener recomputes it after layout. The view is held through a weak
 * reference that is cleared on detach.
 */
package com.Elnebex.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Copy of the count last passed to setSpanCount, kept for subclasses.
	 */
	protected int spanCount;
	protected final int defaultItemSpan;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int defaultItemSpan) {
		super(context, defaultItemSpan);
		this.defaultItemSpan = defaultItemSpan;
	}
	
	/**
	 * The target item width is the screen width divided by currentSpanCount. Up to nine column
	 * counts upward from currentSpanCount are tried, keeping the one whose item width is nearest.
	 * Example: screen 1200 and span 4 give a target of 300; a recycler 1500 wide gives 375 at 4
	 * (diff 75), 300 at 5 (diff 0) and 250 at 6 (diff 50, growing), so 5 is returned. Small
	 * screens keep currentSpanCount.
	 */
	protected final int computeSpanCount(int currentSpanCount)
	{
		int spanCount = currentSpanCount;

		RecyclerView recycler = recyclerRef.get();
		if (recycler == null)
		{
			return spanCount;
		}
		// Width is 0 before the first layout, so the real computation is left to
		// SpanCountListener.
		if (recycler.getWidth() == 0)
		{
			ViewTreeObserver vto = recycler.getViewTreeObserver();
			SpanCountListener layoutListener = new SpanCountListener(recycler);
			vto.addOnGlobalLayoutListener(layoutListener);
				
			// Return the original span count for now.
			return spanCount;
		}
		else
		{
			Context context = recycler.getContext();
			if (DisplayUtils.isLargeScreen(context))
			{
				// Use the recycler width rather than the device width.
				int recyclerWidth = recycler.getWidth();
				int albumThumbDeviceWidth = DisplayUtils.getScreenWidth(context) / currentSpanCount;

				int numLoop = 9;
				int minCols = currentSpanCount;
				int diff = Integer.MAX_VALUE;	// the smallest difference found so far between the default item width and that for a column count
				int previousDiff = Integer.MAX_VALUE;
				
				for (int i = 0; i < numLoop; i++)
				{
					int col = minCols + i;
					int w = recyclerWidth / col;
					int d = Math.abs(w - albumThumbDeviceWidth);
					if (d < diff)
					{
						diff = d;
						spanCount = col;
					}
					else if (d > previousDiff)
					{
						// The difference is growing again, so stop searching.
						break;
					}
					previousDiff = d;
				}
			}
			else
			{
				spanCount = currentSpanCount;
			}
		}
		
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		
		recyclerRef = new WeakReference<RecyclerView>(view);
		// Starts from defaultItemSpan rather than the current count, so repeated attachments do
		// not build on an earlier result.
		setSpanCount(computeSpanCount(defaultItemSpan));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		// Once cleared, a pending listener's computeSpanCount returns its input unchanged.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

    /**
     * Pre-Jellybean, ViewTreeObserver requires the deprecated method to be called.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs once, then applies a count computed from defaultItemSpan
         * to the view's layout manager.
         */
        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
			
			GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
			lm.setSpanCount(computeSpanCount(defaultItemSpan));
        }
    }
	

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		
		this.spanCount = spanCount;
	}

}
