/*
 * Runs a five-page swipeable tutorial with page indicators, a close button and a next/finish
 * button, and on the last page lets the user drag the whole screen away to the left to leave.
 * onCreate wraps the layout in a FrameLayout whose dispatchDraw paints mHoverCell over its
 * children. While the pager sits on the last page, onTouch takes a snapshot of the root view into
 * that drawable, hides the real view and moves the snapshot with the horizontal drag.
 * touchEventsEnded then animates the snapshot either off screen, which finishes the activity, or
 * back into place, which restores the view. onTouch always returns false, so the pager keeps
 * handling the same events.
 */
package com.valdania.b2c.ui.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

public class IntroActivity extends ValdaniaActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    /**
     * Page count; the adapter, the skip button and onTouch all treat SCREENS_CNT - 1 as the last
     * page.
     */
    private static final int SCREENS_CNT = 5;
    private LinearLayout mIndicatorsContainer;
    private ViewPager mPager;
    /**
     * Latest positionOffset reported by the pager; 0 means it rests exactly on a page, which is
     * the only time a snapshot is taken.
     */
    private float mPageScrolled;
    /**
     * X where the drag started; 0 also means "not set", so the next move re-anchors on its own X.
     */
    private int mDownX;
    private FrameLayout mContentView;
    private View mRootView;

    /**
     * True while the snapshot follows the finger; cleared by a rightward drag and at the start of
     * release handling.
     */
    private boolean mCellIsMobile;
    private int mActivePointerId = 0;
    private int mLastEventX;
    /**
     * Snapshot of the root view, drawn by mContentView.dispatchDraw while non-null; being non-null
     * also stops onTouch from taking another.
     */
    private BitmapDrawable mHoverCell;
    /**
     * The original bounds are where the root view sits in window coordinates; the current bounds
     * are that rect shifted by the drag.
     */
    private Rect mHoverCellCurrentBounds;
    private Rect mHoverCellOriginalBounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drawing the snapshot after super.dispatchDraw puts it above every child, including the
        // hidden root view.
        mContentView = new FrameLayout(this) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (mHoverCell != null) {
                    mHoverCell.draw(canvas);
                }
            }
        };
        setContentView(mContentView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // The layout is inflated into the custom FrameLayout rather than set directly, so it lies
        // beneath the snapshot overlay.
        View.inflate(this, R.layout.activity_intro, mContentView);

        mRootView = findViewById(R.id.root_view);

        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        mPager.setOnPageChangeListener(this);
        mPager.setOnTouchListener(this);

        mIndicatorsContainer = (LinearLayout) findViewById(R.id.indicators_container);

        // First is selected
        mIndicatorsContainer.getChildAt(0).setSelected(true);

        // Indicator i jumps to page i, so the container needs one child per page.
        for (int i = 0; i < mIndicatorsContainer.getChildCount(); i++)
            mIndicatorsContainer.getChildAt(i).setOnClickListener(new OnIndicatorClickListener(i));

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On pages 0 to 3 this advances one page with animation, for example from 2 to 3;
                // on page 4 it closes the activity.
                if (mPager.getCurrentItem() < SCREENS_CNT - 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPageScrolled = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
        // Reads the pager's current item rather than the position argument, labels the button
        // Finish only on the last page, and selects only the matching indicator.
        int pos = mPager.getCurrentItem();
        ((Button) findViewById(R.id.btn_skip)).setText(pos == SCREENS_CNT - 1 ? R.string.finish : R.string.next);

        for (int i = 0; i < mIndicatorsContainer.getChildCount(); i++)
            mIndicatorsContainer.getChildAt(i).setSelected(i == pos);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Page fragment whose layout id comes from its arguments under INTRO_LAYOUT; it is a static
     * class so the system can recreate it.
     */
    public static class IntroFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(getArguments().getInt(INTRO_LAYOUT), container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Each tutorial layout needs a tutorial_text view; the LinkMovementMethod makes the
            // links in its text clickable.
            TextView tv = (TextView) view.findViewById(R.id.tutorial_text);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static final String INTRO_LAYOUT = "layout";

    class OnIndicatorClickListener implements View.OnClickListener {
        int position;

        OnIndicatorClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(position, true);
        }
    }

    private class IntroPagerAdapter extends FragmentStatePagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 4 map to tutorial layouts 1 to 5; any other position returns null, and
         * getCount keeps the pager inside that range.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0: {
                    f = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt(INTRO_LAYOUT, R.layout.fragment_tutorial_1);
                    f.setArguments(args);
                    break;
                }
                case 1: {
                    f = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt(INTRO_LAYOUT, R.layout.fragment_tutorial_2);
                    f.setArguments(args);
                    break;
                }
                case 2: {
                    f = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt(INTRO_LAYOUT, R.layout.fragment_tutorial_3);
                    f.setArguments(args);
                    break;
                }
                case 3: {
                    f = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt(INTRO_LAYOUT, R.layout.fragment_tutorial_4);
                    f.setArguments(args);
                    break;
                }
                case 4: {
                    f = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt(INTRO_LAYOUT, R.layout.fragment_tutorial_5);
                    f.setArguments(args);
                    break;
                }
            }

            return f;
        }

        @Override
        public int getCount() {
            return SCREENS_CNT;
        }
    }


    /**
     * Interpolates each edge linearly and casts to int: a left edge going from 0 to -1080 at
     * fraction 0.5 gives -540.
     */
    private static final TypeEvaluator<Rect> sBoundEvaluator = new TypeEvaluator<Rect>() {
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        public int interpolate(int start, int end, float fraction) {
            return (int) (start + fraction * (end - start));
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The drag-away gesture exists only on the last page; on the other pages the pager handles
        // touches alone.
        if (mPager.getCurrentItem() >= SCREENS_CNT - 1) {
            // A snapshot is taken only when none exists and the pager is not mid-scroll, so it
            // matches what is on screen; the real view is then hidden and only the drawable shows.
            if (mHoverCell == null && mPageScrolled == 0) {
                mHoverCell = getAndAddHoverView(mRootView, mContentView.getTop(), mContentView.getLeft());
                mCellIsMobile = true;
                mRootView.setVisibility(View.INVISIBLE);
            }

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Remember where the motion event started
                    mActivePointerId = motionEvent.getPointerId(0);
                    mDownX = (int) motionEvent.getX();
                    break;

                // Up and cancel both go through the same release handling.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    touchEventsEnded();
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // Uses the first pointer's X. If mDownX was reset to 0, this move becomes the
                    // new start, so the first delta is 0.
                    mLastEventX = (int) motionEvent.getX(0);
                    int deltaX = 0;

                    if (mDownX == 0) {
                        mDownX = mLastEventX;
                    }
                    deltaX = mLastEventX - mDownX;
                    // A rightward drag drops the snapshot and shows the real view again, which
                    // leaves the pager free to swipe back to the previous page.
                    if (deltaX > 0) {
                        mCellIsMobile = false;
                        mHoverCell = null;
                        mRootView.setVisibility(View.VISIBLE);
                        break;
                    }

                    if (mCellIsMobile) {
                        // Only the horizontal edges move: with original left 0, right 1080 and
                        // deltaX -300, the rect becomes left -300, right 780. The invalidate call
                        // makes dispatchDraw paint the snapshot there.
                        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds.left + deltaX, mHoverCellOriginalBounds.top,
                                mHoverCellOriginalBounds.right + deltaX, mHoverCellOriginalBounds.bottom);
                        mHoverCell.setBounds(mHoverCellCurrentBounds);
                        mContentView.invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Takes the lifted pointer's index from the action bits and ends the gesture
                    // only if that pointer is the one recorded on down.
                    final int pointerIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = motionEvent.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        touchEventsEnded();
                    }
                    break;
                }
            }
        }
        // Returning false lets the ViewPager's own touch handling still run.
        return false;
    }

        /**
         * Builds the snapshot drawable and its bounds in window coordinates; it only becomes
         * visible once the caller stores it in mHoverCell. The view is composited onto opaque
         * white, so transparent areas of the view show white in the snapshot.
         */
        private BitmapDrawable getAndAddHoverView ( final View v, int parentTop, int parentLeft){
            final int w = v.getWidth();
            final int h = v.getHeight();
            final int top = v.getTop() + parentTop;
            final int left = v.getLeft() + parentLeft;

            final Bitmap b = getBitmapFromView(v);
            Bitmap bg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            bg.eraseColor(0xffffffff);
            new Canvas(bg).drawBitmap(b, 0, 0, null);

            final BitmapDrawable drawable = new BitmapDrawable(getResources(), bg);
            mHoverCellOriginalBounds = new Rect(left, top, left + w, top + h);
            mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
            drawable.setBounds(mHoverCellCurrentBounds);

            return drawable;
        }

        /** Returns a bitmap showing a screenshot of the view passed in. */
        private Bitmap getBitmapFromView (View v){
            // The view must already be laid out with a non-zero size, because createBitmap rejects
            // a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            v.draw(canvas);
            return bitmap;
        }

        private void touchEventsEnded () {
            if (mCellIsMobile) {
                mCellIsMobile = false;
                // Dismisses when the snapshot's right edge is left of three quarters of its width.
                // For a 1080-wide view at left 0 the limit is 810, so a drag of -300 (right edge
                // 780) leaves and a drag of -200 (right edge 880) springs back.
                if (mHoverCellCurrentBounds.right < (mHoverCellOriginalBounds.right - mHoverCellOriginalBounds.left) * 3 / 4) {
                    // The target rect lies fully past the left edge: for a view spanning 0 to
                    // 1080, left becomes -1080. The drawable's bounds property is animated to that
                    // rect, the screen is redrawn on each frame, and the activity finishes when
                    // the animation ends.
                    mHoverCellCurrentBounds.offsetTo(-mHoverCellOriginalBounds.right, mHoverCellOriginalBounds.top);
                    // Reset so the next gesture re-anchors on its first move.
                    mDownX = 0;
                    final ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(mHoverCell, "bounds",
                            sBoundEvaluator, mHoverCellCurrentBounds);
                    hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            mContentView.invalidate();
                        }
                    });
                    hoverViewAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finish();
                        }
                    });
                    hoverViewAnimator.start();
                } else {
                    // Springs back to the original position. When the animation ends, the snapshot
                    // is dropped and the real view is shown again, which also lets onTouch take a
                    // fresh snapshot.
                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mHoverCellOriginalBounds.top);
                    mDownX = 0;
                    final ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(mHoverCell, "bounds",
                            sBoundEvaluator, mHoverCellCurrentBounds);
                    hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            mContentView.invalidate();
                        }
                    });
                    hoverViewAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mHoverCell = null;
                            mRootView.setVisibility(View.VISIBLE);
                            mContentView.invalidate();
                        }
                    });
                    hoverViewAnimator.start();
                }
            } else {
                // With no snapshot in motion there is nothing to animate, so the state is only
                // reset.
                touchEventsCancelled();
            }
        }

        /**
         * Makes the real view visible, clears the snapshot only while it is still moving, and
         * resets both the anchor and the flag.
         */
        private void touchEventsCancelled () {
            mRootView.setVisibility(View.VISIBLE);
            if (mCellIsMobile) {
                mHoverCell = null;
                mRootView.invalidate();
            }
            mDownX = 0;
            mCellIsMobile = false;
        }
    }
