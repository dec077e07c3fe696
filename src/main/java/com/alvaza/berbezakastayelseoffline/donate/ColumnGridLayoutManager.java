/*
 * Picks a grid column count so that columns on the RecyclerView come out close to the width the
 * default count would give across the whole screen. On attach it keeps a weak reference to the
 * view and sets the computed count. On detach it clears that reference. If the view has no width
 * yet, a one-shot layout listener recomputes the count after layout.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int spanCount;
  protected final int defaultSpanCount;
  /**
   * Empty until attach, so computeSpanCount returns the default before then. Weak, so the manager
   * does not keep the view alive.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context c, int defaultSpanCount) {
    super(c, defaultSpanCount);
    this.defaultSpanCount = defaultSpanCount;
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerRef = new WeakReference<>(recyclerView);
    // When the view has no width yet, this applies the default now and leaves the real count to
    // SpanCountUpdater.
    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerRef = new WeakReference<>(null);
  }

  protected final int computeSpanCount(int defaultSpanCount) {
    int spanCount = defaultSpanCount;
    RecyclerView recyclerView = recyclerRef.get();

    if(recyclerView == null) {
      // not attached: keep the default
    }
    else if(recyclerView.getWidth() == 0) {
      // not laid out yet: recompute once the layout pass is done
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new SpanCountUpdater(recyclerView));
    }
    else {
      Context c = recyclerView.getContext();
      if(ScreenUtils.shouldAdjustColumns(c)) {
        int recyclerWidth = recyclerView.getWidth();
        int screenWidth = ScreenUtils.getScreenWidth(c);
        int preferredColumnWidth = screenWidth / defaultSpanCount;
        int bestSpanDiff = Integer.MAX_VALUE;
        int previousSpanDiff = Integer.MAX_VALUE;
        int minSpans = defaultSpanCount;
        // Tries at most nine counts, from the default up to default plus eight, so the result is
        // never below the default.
        int maxSpans = minSpans + 9;
        // pick the span count whose column width is closest to the preferred one,
        // stopping as soon as the difference starts growing again
        for (int spans = minSpans; spans < maxSpans; ++spans) {
          // Example: default 2, screen 1080 and recycler 1920 give a preferred width of 540.
          // Counts 2, 3 and 4 give gaps of 420, 100 and 60. Count 5 gives 156, which exceeds 60,
          // so the loop stops and 4 is kept.
          int colWidth = recyclerWidth / spans;
          int spanDiff = Math.abs(colWidth - preferredColumnWidth);
          if (spanDiff < bestSpanDiff) {
            bestSpanDiff = spanDiff;
            spanCount = spans;
          }
          else if(spanDiff > previousSpanDiff) {
            break;
          }
          previousSpanDiff = spanDiff;
        }
      }
    }

    return spanCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Removing itself first means the listener runs once. The older method name is used below
        // Jelly Bean.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }
}
