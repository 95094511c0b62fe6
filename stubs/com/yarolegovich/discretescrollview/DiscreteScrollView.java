// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview): a horizontal
// RecyclerView carousel that styles items by their distance from the centre and reports the centred one.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

public class DiscreteScrollView extends RecyclerView {
    private DiscreteScrollItemTransformer transformer;
    private DSVScrollConfig scrollConfig = DSVScrollConfig.ENABLED;
    private int transitionMillis = 150;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.transformer = transformer;
        applyItemTransform();
    }

    /** How long one programmatic move takes. */
    public void setItemTransitionTimeMillis(int millis) {
        transitionMillis = millis;
    }

    public void setScrollConfig(DSVScrollConfig config) {
        scrollConfig = config;
    }

    /** Adapter position of the item nearest the centre, or NO_POSITION when empty. */
    public int getCurrentItem() {
        View best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - getWidth() / 2f);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best == null ? NO_POSITION : getChildAdapterPosition(best);
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        smoothScrollBy(dx, dy, null, transitionMillis);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollConfig != DSVScrollConfig.DISABLED && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scrollConfig != DSVScrollConfig.DISABLED && super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransform();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransform();
    }

    private void applyItemTransform() {
        if (transformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float offset = (child.getLeft() + child.getRight()) / 2f - getWidth() / 2f;
            transformer.transformItem(child, offset / Math.max(1, child.getWidth()));
        }
    }
}
