package com.valdania.b2c.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the main content, which fills the layout, and a panel of the same size that
 * slides over it. Expanded, the panel covers the whole layout; collapsed, only its top
 * panelHeight pixels show at the bottom. The panel starts expanded.
 * <p>
 * The panel is dragged by its top strip (the height given with setScrollableView). Below the
 * strip, touches belong to the scrollable view while the panel is expanded, except a pull down
 * when that view is already scrolled to its top; while the panel is not expanded, any vertical
 * drag on it moves it. On release it settles at the nearer end, or the end a fling points to.
 * <p>
 * The listener gets the slide offset (0 collapsed, 1 expanded) on every move, and
 * onPanelCollapsed/onPanelExpanded when the panel comes to rest at an end it was not reported at
 * before.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int SETTLE_DURATION = 250;

    /**
     * Fling speed in dp per second above which the release direction decides the end.
     */
    private static final int MIN_FLING_VELOCITY = 400;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private static final int STATE_COLLAPSED = 1;
    private static final int STATE_EXPANDED = 2;

    private int mPanelHeight;
    private float mSlideOffset = 1f;
    /**
     * The end last reported to the listener, 0 before the first report.
     */
    private int mReportedState;
    private PanelSlideListener mPanelSlideListener;

    private View mScrollableView;
    private int mDragStripHeight;
    private boolean mDragViewTouchEvents;

    private final int mTouchSlop;
    private final float mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    private boolean mDownInPanel;
    private boolean mDownInDragStrip;
    private boolean mIsDragging;
    private float mDownX;
    private float mDownY;
    private float mDragStartY;
    private int mDragStartTop;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density;
    }

    /**
     * With true, touches on the drag strip also reach the panel's children (e.g. clicks); the
     * panel takes the gesture only once it becomes a vertical drag. With false, the panel takes
     * every touch that starts on the strip.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        mDragViewTouchEvents = enabled;
    }

    /**
     * The part of the panel that stays visible when it is collapsed.
     */
    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    /**
     * The scrollable view inside the panel, and the height of the strip at the panel's top that
     * always drags the panel.
     */
    public void setScrollableView(View scrollableView, int dragStripHeight) {
        mScrollableView = scrollableView;
        mDragStripHeight = dragStripHeight;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public boolean isExpanded() {
        return mSlideOffset >= 1f;
    }

    /**
     * Slides the panel up to cover the layout; the listener hears onPanelExpanded when it
     * arrives.
     */
    public void expandPane() {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        if (getHeight() == 0) {
            // Not laid out yet: the first layout places the panel at the top.
            mSlideOffset = 1f;
            requestLayout();
            reportState(STATE_EXPANDED, panel);
            return;
        }
        animatePanelTo(getExpandedTop());
    }

    /**
     * Puts the panel's top at newTop (clamped between the expanded and the collapsed position),
     * reports the slide offset, and reports the end it lands on, if any.
     */
    public void onPanelDragged(int newTop) {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        int expandedTop = getExpandedTop();
        int collapsedTop = getCollapsedTop();
        int top = Math.max(expandedTop, Math.min(collapsedTop, newTop));
        panel.offsetTopAndBottom(top - panel.getTop());
        mSlideOffset = collapsedTop > expandedTop ? (float) (collapsedTop - top) / (collapsedTop - expandedTop) : 1f;
        invalidate();

        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
        if (top == expandedTop) {
            reportState(STATE_EXPANDED, panel);
        } else if (top == collapsedTop) {
            reportState(STATE_COLLAPSED, panel);
        }
    }

    private void reportState(int state, View panel) {
        if (mReportedState == state) {
            return;
        }
        mReportedState = state;
        if (mPanelSlideListener == null) {
            return;
        }
        if (state == STATE_EXPANDED) {
            mPanelSlideListener.onPanelExpanded(panel);
        } else {
            mPanelSlideListener.onPanelCollapsed(panel);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getExpandedTop() {
        return getPaddingTop();
    }

    private int getCollapsedTop() {
        return Math.max(getExpandedTop(), getHeight() - getPaddingBottom() - mPanelHeight);
    }

    private int getPanelTop() {
        int expandedTop = getExpandedTop();
        return Math.round(getCollapsedTop() - mSlideOffset * (getCollapsedTop() - expandedTop));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Both children fill the layout inside its padding.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = i == 1 ? getPanelTop() : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev, panel);
                if (mDownInDragStrip && !mDragViewTouchEvents) {
                    startDrag(ev.getY(), panel);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && mDownInPanel && isPanelDrag(ev)) {
                    startDrag(ev.getY(), panel);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null || !isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch, or when the strip took it at once.
                if (!mIsDragging) {
                    onDown(ev, panel);
                }
                return mDownInPanel;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && mDownInPanel && isPanelDrag(ev)) {
                    startDrag(ev.getY(), panel);
                }
                if (mIsDragging) {
                    onPanelDragged(mDragStartTop + Math.round(ev.getY() - mDragStartY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getYVelocity());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    settle(0);
                }
                endTouch();
                break;
        }
        return mDownInPanel;
    }

    private void onDown(MotionEvent ev, View panel) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mIsDragging = false;
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownInPanel = mDownY >= panel.getTop() && mDownX >= panel.getLeft() && mDownX < panel.getRight();
        mDownInDragStrip = mDownInPanel && mDownY < panel.getTop() + mDragStripHeight;
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }

    /**
     * True once the touch has moved past the slop, mostly vertically, in a way the panel takes.
     */
    private boolean isPanelDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        if (mDownInDragStrip || mScrollableView == null || !isExpanded()) {
            return true;
        }
        // Expanded: the scrollable view keeps its gestures, except a pull down from its top.
        return dy > 0 && !ViewCompat.canScrollVertically(mScrollableView, -1);
    }

    private void startDrag(float y, View panel) {
        mIsDragging = true;
        mDragStartY = y;
        mDragStartTop = panel.getTop();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void endTouch() {
        mIsDragging = false;
        mDownInPanel = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Upward is negative velocity. A fling goes to the end it points to; a slow release goes to
     * the nearer end.
     */
    private void settle(float velocityY) {
        boolean expand;
        if (Math.abs(velocityY) > mMinFlingVelocity) {
            expand = velocityY < 0;
        } else {
            expand = mSlideOffset >= 0.5f;
        }
        animatePanelTo(expand ? getExpandedTop() : getCollapsedTop());
    }

    private void animatePanelTo(int targetTop) {
        View panel = getPanel();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (panel.getTop() == targetTop) {
            onPanelDragged(targetTop);
            return;
        }
        mAnimator = ValueAnimator.ofInt(panel.getTop(), targetTop);
        mAnimator.setDuration(SETTLE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onPanelDragged((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }
}
