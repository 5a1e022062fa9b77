/*
 * Shows cart groups as list rows and lets the user drag one item row from a group's cart_group
 * layout into another group. A long press snapshots the touched item into a bitmap hover cell,
 * which dispatchDraw paints over the list. While the finger moves, onTouchEvent slides the hover
 * cell, shifts the drop target mCurrent to the neighbour it passes, and asks
 * handleMobileCellScroll to scroll at the edges. On release, touchEventsEnded rewrites the item's
 * group_id in the database, inserting a new group when there is no target, deletes empty groups
 * and animates the hover cell into place. A short tap opens the item's detail screen instead.
 * setNewGroup must be called before a drag starts, since the drag code shows and hides mNewGroup
 * without a null check.
 */
package com.valdania.b2c.ui.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.ui.venue.MenuItemDetailActivity;
import com.valdania.to.menu.v01.MenuItemTO;

/**
 * A {@link android.widget.ListView} of cart groups whose items can be moved
 * to another group by means of long-press then drag.
 */
public class CartListView extends ListView {
    /**
     * Base edge-scroll step. init divides it by screen density and truncates the result, so on a
     * density of 2 the step is (int) 7.5 = 7 pixels.
     */
    private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;
    /**
     * List coordinates of the last ACTION_DOWN. The click and long-click listeners map them back
     * to a row with pointToPosition instead of using their own position arguments.
     */
    private int mDownY = -1;
    private int mDownX = -1;
    /**
     * Adapter id of the group the dragged item was taken from; the drop query filters items by
     * this group_id.
     */
    private long mMobileItemId = -1;
    /**
     * View supplied through setNewGroup; it is made visible on pick-up and hidden again when the
     * drag ends or is cancelled.
     */
    private View mNewGroup;
    /**
     * Reset to 0 on each down and long press; it is added to the finger's vertical travel when the
     * hover cell is placed.
     */
    private int mTotalOffset = 0;
    /**
     * True from a successful long press until drop or cancel; ACTION_MOVE moves the hover cell
     * only while it is set.
     */
    private boolean mCellIsMobile = false;
    /**
     * Result of the last edge check; when the list goes idle while this is true, the scroll
     * listener runs the check again so edge scrolling continues.
     */
    private boolean mIsMobileScrolling = false;
    private int mSmoothScrollAmountAtEdge = 0;
    /**
     * Passed unchanged to the detail activity as the venueId extra.
     */
    private Long mVenueId;

    /**
     * This TypeEvaluator is used to animate the BitmapDrawable back to its
     * final location when the user lifts his finger by modifying the
     * BitmapDrawable's bounds.
     */
    private final static TypeEvaluator<Rect> sBoundEvaluator = new TypeEvaluator<Rect>() {
      // Interpolates each edge linearly; for left going from 0 to 100 at fraction 0.25 the new
      // left is 25.
      public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        return new Rect(interpolate(startValue.left, endValue.left, fraction),
                        interpolate(startValue.top, endValue.top, fraction),
                        interpolate(startValue.right, endValue.right, fraction),
                        interpolate(startValue.bottom, endValue.bottom, fraction));
      }

      // The int cast truncates toward zero, so 0 to 10 at fraction 0.99 gives 9, not 10.
      public int interpolate(int start, int end, float fraction) {
        return (int)(start + fraction * (end - start));
      }
    };

    /**
     * Marks no neighbour or no drop target; if mCurrent still holds it at drop time, a new groups
     * row is created for the item.
     */
    private final int INVALID_ID=-1;

    /**
     * Snapshot drawable painted over the children; null whenever no drag is in progress or
     * finishing.
     */
    private BitmapDrawable mHoverCell;
    /**
     * Moved by touch events and used as the end value of the drop animation.
     */
    private Rect mHoverCellCurrentBounds;
    /**
     * Bounds at pick-up; move offsets are applied relative to these so the hover cell does not
     * drift.
     */
    private Rect mHoverCellOriginalBounds;

    /**
     * Child of cart_group under the last down point; the search loop leaves it on the last child
     * when no child contains the point.
     */
    private View mViewTouched;
    /**
     * Adapter ids of the rows just above and below mCurrent, refreshed by updateNeighborViewsForID
     * after each move and scroll change.
     */
    private long mAboveItemId=INVALID_ID;
    private long mBelowItemId=INVALID_ID;
    /**
     * Adapter id of the group the item would be dropped into; it starts as the source group.
     */
    private long mCurrent=INVALID_ID;



    /**
     * Cache of the last position from getPositionForView; the move handler uses it to block moving
     * above position 0.
     */
    private int mPosition;

    final private int INVALID_POINTER_ID=-1;
    /**
     * Pointer that drives the drag; ACTION_DOWN sets it and end or cancel resets it.
     */
    private int mActivePointerId=INVALID_POINTER_ID;

    /**
     * Set when the finger is lifted while the list is still scrolling; the scroll listener then
     * calls touchEventsEnded again once the list is idle.
     */
    private boolean mIsWaitingForScrollFinish = false;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Menu item id from the touched view's tag; together with mMobileItemId it selects the items
     * row to move.
     */
    private Long mMenuItemId;

    /**
     * Every constructor runs init so the listeners and scroll step exist however the view is
     * inflated.
     */
    public CartListView(Context context) {
        super(context);
        init(context);
    }

    public CartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CartListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setVenueId(Long venueId) {
        mVenueId = venueId;
    }

    /**
     * Installs the private long-click, click and scroll listeners; replacing any of them from
     * outside disables that part of the drag logic.
     */
    public void init(Context context) {
        setFooterDividersEnabled(false);
        setOnItemLongClickListener(mOnItemLongClickListener);
        setOnItemClickListener(mOnItemClickListener);
        setOnScrollListener(mScrollListener);

        mSmoothScrollAmountAtEdge = (int)(SMOOTH_SCROLL_AMOUNT_AT_EDGE / context.getResources().getDisplayMetrics().density);
    }

    public int getDownPosition() {
        return pointToPosition(mDownX, mDownY);
    }

    /**
     * Caches each result in mPosition as a side effect, so getPositionForID and the long-press
     * handler also update mPosition.
     */
    @Override
    public int getPositionForView(View view) {
        mPosition = super.getPositionForView(view);
        return mPosition;
    }

    /**
     * Builds the hover drawable from item view v, using the row's top and left to convert to list
     * coordinates. The bounds are inset by padding on each side and vertically by a matching share
     * so the aspect ratio holds. With w=400, h=100 and padding=20: wPadding=40, (360*100)/400=90,
     * hPadding=(100-90)/2=5, giving insets of 20 horizontally and 5 vertically.
     */
    public BitmapDrawable getAndAddHoverView(View v, int parentTop, int parentLeft) {
        int padding = (int)getResources().getDimension(R.dimen.hover_padding);
        int w = v.getWidth();
        int h = v.getHeight();
        int top = v.getTop() + parentTop;
        int left = v.getLeft() + parentLeft;


        // Clears the green touch highlight set on ACTION_DOWN so it is not captured in the
        // snapshot.
        v.setBackgroundColor(Color.TRANSPARENT);
        Bitmap bordered = getBitmapWithBorder(v);
        // White base bitmap so transparent parts of the snapshot appear opaque while hovering.
        Bitmap bg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.WHITE);
        Canvas c = new Canvas(bg);
        c.drawBitmap(bordered, 0, 0, null);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bg);
        int wPadding = padding * 2;
        int hPadding = (h - (((w - wPadding)* h) / w)) / 2;
        mHoverCellOriginalBounds = new Rect(left + padding, top + hPadding, left + w - padding, top + h - hPadding);
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);
        mHoverCell = drawable;
        return drawable;
    }

    /**
     * Draws a dark_gray stroke of line_thickness around the view's snapshot and returns that same
     * bitmap.
     */
    private Bitmap getBitmapWithBorder(View v) {
        Bitmap bitmap = getBitmapFromView(v);
        Canvas can = new Canvas(bitmap);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.line_thickness));
        paint.setColor(getResources().getColor(R.color.dark_gray));

        can.drawBitmap(bitmap, 0, 0, null);
        can.drawRect(rect, paint);

        return bitmap;
    }

    /**
     * Renders v at its current size; Bitmap.createBitmap throws if the view has zero width or
     * height.
     */
    private Bitmap getBitmapFromView(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Looks up itemID among visible rows and reads the adapter ids on either side. mBelowItemId
     * changes only when position+1 is not the last index. For example, with 5 rows, position 2
     * sets it from row 3, but position 3 leaves the previous value.
     */
    public void updateNeighborViewsForID(long itemID) {
        mPosition = getPositionForID(itemID);
        ListAdapter adapter = getAdapter();
        mAboveItemId = adapter.getItemId(mPosition - 1);
        if (adapter.getCount() - 1 != mPosition + 1) {
            mBelowItemId = adapter.getItemId(mPosition + 1);
        }
    }

    /**
     * Scans only the attached children, so it returns null for any id whose row is scrolled off
     * screen.
     */
    public View getViewForID (long itemID) {
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter adapter = getAdapter();

        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemID) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the row is not visible; otherwise it goes through the override and so also
     * sets mPosition.
     */
    public int getPositionForID(long itemID) {
        View v = getViewForID(itemID);
        return v == null ? -1 : getPositionForView(v);
    }

    /**
     * The hover cell is drawn after the children so it stays on top; exceptions are printed and
     * drawing continues.
     */
    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
            if (mHoverCell != null) {
                mHoverCell.draw(canvas);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every path reaches super.onTouchEvent except a down outside a cart_group row, which returns
     * true, and a move during a drag, which returns false. This keeps the list's own scrolling
     * from seeing drag moves. Exceptions are printed and the event still goes to super.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        try {

            // Masking strips the pointer index so secondary-pointer actions match their base
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) event.getX();
                    mDownY = (int) event.getY();
                    // The touched item is located only when no pointer is already tracked.
                    if (mActivePointerId == INVALID_POINTER_ID) {
                        mTotalOffset = 0;
                        int position = pointToPosition(mDownX, mDownY);
                        int itemNum = position - getFirstVisiblePosition();
                        View selectedView = getChildAt(itemNum);
                        int parentTop = selectedView.getTop();
                        LinearLayout ll;
                        View tmp = selectedView.findViewById(R.id.cart_group);
                        if (tmp != null) {
                            ll = ((LinearLayout) tmp);
                        }
                        else {
                            return true;
                        }

                        // Converts mDownY to row-relative coordinates by subtracting the row's
                        // top, then takes the first child whose vertical span contains it.
                        for (int i = 0; i < ll.getChildCount(); i++) {
                            mViewTouched = ll.getChildAt(i);
                            if (mDownY - parentTop >= mViewTouched.getTop() && mDownY - parentTop <= mViewTouched.getBottom()) {
                                break;
                            }
                        }
                        // Touch feedback; the next move, up or cancel makes it transparent again.
                        mViewTouched.setBackgroundResource(R.color.trans_light_green);
                    }
                    mActivePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any movement removes the press highlight, even when no drag is active.
                    if (mViewTouched != null) {
                        mViewTouched.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (mActivePointerId != INVALID_POINTER_ID) {
                        int pointerIndex;
                        pointerIndex = event.findPointerIndex(mActivePointerId);
                        int lastEventY = (int) event.getY(pointerIndex);
                        // Vertical travel since the down event; positive when moving downward.
                        int deltaY = lastEventY - mDownY;


                        if (mCellIsMobile) {
                            // Only the top follows the finger; the left edge stays at its pick-up
                            // value.
                            mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mHoverCellOriginalBounds.top + deltaY + mTotalOffset);
                            mHoverCell.setBounds(mHoverCellCurrentBounds);
                            invalidate();

                            boolean isBelow = false;
                            boolean isAbove = false;

                            // Hover cell top in list coordinates, compared against neighbour rows
                            // below.
                            int deltaYTotal = mHoverCellOriginalBounds.top + mTotalOffset + deltaY;
                            // Repaints on every move: the neighbours white and the current target
                            // ultralight green, so the highlight follows target changes.
                            View belowView = getViewForID(mBelowItemId);
                            setCartGroupColor(belowView, getResources().getColor(android.R.color.white));
                            View mobileView = getViewForID(mCurrent);
                            setCartGroupColor(mobileView, getResources().getColor(R.color.ultralight_green));
                            View aboveView = getViewForID(mAboveItemId);
                            setCartGroupColor(aboveView, getResources().getColor(android.R.color.white));

                            boolean isBelowNull = (belowView == null);
                            // Moves down once the hover top passes the top of the row below.
                            if (!isBelowNull && (deltaYTotal > belowView.getTop())) {
                                isBelow = true;
                            }

                            boolean isAboveNull = (aboveView == null);
                            // Moves up once the hover top rises above the middle of the row above,
                            // e.g. a row at top 100 and height 80 gives a threshold of 140. This
                            // is not allowed at position 0.
                            if (!isAboveNull && (deltaYTotal < (aboveView.getTop() + aboveView.getHeight() / 2)) && mPosition != 0) {
                                isAbove = true;
                            }

                            if (isBelow || isAbove) {

                                // Only the target id changes here; no data moves until the finger
                                // is lifted.
                                final long switchItemID = isBelow ? mBelowItemId : mAboveItemId;
                                mCurrent = switchItemID;
                            }

                            // Neighbours are recomputed around the new target so the next move
                            // compares against its adjacent rows.
                            updateNeighborViewsForID(mCurrent);

                            mIsMobileScrolling = false;
                            handleMobileCellScroll();

                            // Returning before super keeps ListView from scrolling or clicking on
                            // drag moves.
                            return false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchEventsEnded();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchEventsCancelled();
                    break;
                // The pointer index is extracted from the action bits with the index mask and
                // shift.
                case MotionEvent.ACTION_POINTER_UP: {
                    /* If a multitouch event took place and the original touch dictating
                     * the movement of the hover cell has ended, then the dragging event
                     * ends and the hover cell is animated to its corresponding position
                     * in the listview. */
                    int pointerIndex = (event.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        touchEventsEnded();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Tolerates a null row and rows without cart_group, since neighbour lookups return null for
     * off-screen ids.
     */
    public void setCartGroupColor(View v, int color) {
        if (v != null) {
            View cartGroup = v.findViewById(R.id.cart_group);
            if (cartGroup != null) {
                cartGroup.setBackgroundColor(color);
            }
        }
    }

    /**
     * Ends the drag: moves the dragged item into the group it was dropped on
     * (or a new group) and animates the hover cell to its final position.
     * If the list is still scrolling, this is postponed until it is idle.
     */
    private void touchEventsEnded () {
        if (mViewTouched != null) {
            mViewTouched.setBackgroundColor(Color.TRANSPARENT);
        }

        // The flag is read before the state is reset below, because the branch depends on it.
        final boolean mobileTouched = mCellIsMobile;
        // Runs both for a live drag and for a drop that was deferred until scrolling stopped.
        if (mobileTouched || mIsWaitingForScrollFinish) {
            mCellIsMobile = false;
            mIsWaitingForScrollFinish = false;
            mIsMobileScrolling = false;
            mActivePointerId = MotionEvent.INVALID_POINTER_ID;

            View belowView = getViewForID(mBelowItemId);
            setCartGroupColor(belowView, getResources().getColor(android.R.color.white));
            View aboveView = getViewForID(mAboveItemId);
            setCartGroupColor(aboveView, getResources().getColor(android.R.color.white));

            // If the autoscroller has not completed scrolling, we need to wait for it to
            // finish in order to determine the final location of where the hover cell
            // should be animated to.
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                // The hover flags are already cleared, so only the scroll listener's idle callback
                // can finish this drop.
                mIsWaitingForScrollFinish = true;
                return;
            }

            // The target row view is taken before the database changes, because the notify below
            // can rebind rows.
            View mobileView = getViewForID(mCurrent);
            // Reads _id and name of the newest items row (highest _id) in the source group for the
            // dragged menu item; only that one row is moved.
            Cursor c = getContext().getContentResolver().query(ContentProviderDb.CONTENT_URI_ITEMS, new String[] {"_id", "name"}, "group_id="+String.valueOf(mMobileItemId) + " AND item_id="+ mMenuItemId, null, "_id DESC LIMIT 1");
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SQLiteDatabase db = ValdaniaApplication.getWritableDatabase(getContext());
                    String id = c.getString(0);
                    String venueId = c.getString(1);

                    // No target group: inserts a groups row named from the item's name column and
                    // uses the returned row id as the target.
                    if (mCurrent == INVALID_ID) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", String.valueOf(venueId));
                        mCurrent = db.insert("groups", null, cv);
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("group_id", mCurrent);
                    // Moves the item by rewriting its group_id; items with the same menu id stay
                    // where they are.
                    db.update("items", cv, "_id="+id, null);
                    // Delete empty and unused groups
                    db.delete("groups", "NOT EXISTS(SELECT NULL FROM items WHERE items.group_id=groups._id)", null);

                    // Tells observers of the groups URI to reload so the list reflects the move.
                    getContext().getContentResolver().notifyChange(ContentProviderDb.CONTENT_URI_GROUPS, null);
                }
                c.close();
            }

            setCartGroupColor(mobileView, getResources().getColor(android.R.color.white));
            // The animation's end keeps the pick-up left and puts the top at the target row's
            // vertical middle.
            mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mobileView.getTop() + mobileView.getHeight()/2);

            // Animates the drawable's bounds property toward mHoverCellCurrentBounds through
            // sBoundEvaluator.
            ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(mHoverCell,
                    "bounds", sBoundEvaluator, mHoverCellCurrentBounds);
            // Invalidating on every frame makes dispatchDraw repaint the moving hover cell.
            hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                }
            });
            hoverViewAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The list is disabled while animating so no new touch starts a drag before
                    // the state is cleared.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the neighbours and the hover cell and hides the new-group view once
                    // the cell has landed.
                    mAboveItemId = INVALID_ID;
                    mBelowItemId = INVALID_ID;
                    mHoverCell = null;
                    setEnabled(true);
                    mNewGroup.setVisibility(GONE);
                    invalidate();
                }
            });
            hoverViewAnimator.start();
        }
        else {
            // A release without a drag is handled as a cancel so highlights and pointer state are
            // still reset.
            touchEventsCancelled();
        }
    }

    /**
     * Undoes the highlights and drag state without touching the database; the source row is found
     * through mMobileItemId.
     */
    private void touchEventsCancelled() {

        if (mViewTouched != null) {
            mViewTouched.setBackgroundColor(Color.TRANSPARENT);
        }

        View belowView = getViewForID(mBelowItemId);
        setCartGroupColor(belowView, getResources().getColor(android.R.color.white));
        View aboveView = getViewForID(mAboveItemId);
        setCartGroupColor(aboveView, getResources().getColor(android.R.color.white));
        View mobileView = getViewForID(mMobileItemId);
        setCartGroupColor(mobileView, getResources().getColor(android.R.color.white));
        mNewGroup.setVisibility(GONE);

        if (mCellIsMobile) {
            mAboveItemId = INVALID_ID;
            mBelowItemId = INVALID_ID;
            mHoverCell = null;
            invalidate();
        }
        mCellIsMobile = false;
        mIsMobileScrolling = false;
        mActivePointerId = INVALID_POINTER_ID;

    }

    /**
     * On long press, picks up the touched item of the cart group under the
     * finger as a hover cell and starts the drag.
     */
    private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int pos, long id) {
            try {
                mTotalOffset = 0;
                // Works from the stored down point rather than the pos argument, the same way
                // ACTION_DOWN does.
                int position = pointToPosition(mDownX, mDownY);
                int itemNum = position - getFirstVisiblePosition();
                View selectedView = getChildAt(itemNum);
                int parentTop = selectedView.getTop();
                LinearLayout ll = (LinearLayout) selectedView.findViewById(R.id.cart_group);

                if (ll != null) {
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        mViewTouched = ll.getChildAt(i);
                        if (mDownY - parentTop >= mViewTouched.getTop() && mDownY - parentTop <= mViewTouched.getBottom()) {
                            break;
                        }
                    }

                    // The tag must hold a Long; any other type throws and is caught below.
                    mMenuItemId = (Long) (mViewTouched != null ? mViewTouched.getTag(R.id.tag_menu_id) : null);
                    // The source group's adapter id, read by the drop query and the cancel path.
                    mMobileItemId = getAdapter().getItemId(position);
                    mHoverCell = getAndAddHoverView(mViewTouched, parentTop, selectedView.getLeft());
                    mCellIsMobile = true;

                    // The drag starts targeting its own group, so a drop without movement writes
                    // back the same group_id.
                    mCurrent = mMobileItemId;
                    mPosition = getPositionForView(selectedView);
                    updateNeighborViewsForID(mMobileItemId);

                    setCartGroupColor(selectedView, getResources().getColor(R.color.ultralight_green));
                    mNewGroup.setVisibility(VISIBLE);
                    invalidate();

                    // Returning true consumes the long press so no item click follows.
                    return true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * A tap on an item opens MenuItemDetailActivity with the tagged MenuItemTO as Gson JSON plus
     * the venue and item ids. This happens only when the view lives in an Activity and the touched
     * item has a tag.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) {
            try {
                mTotalOffset = 0;
                int position = pointToPosition(mDownX, mDownY);
                int itemNum = position - getFirstVisiblePosition();
                View selectedView = getChildAt(itemNum);
                int parentTop = selectedView.getTop();
                LinearLayout ll = (LinearLayout) selectedView.findViewById(R.id.cart_group);

                if (ll != null) {
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        mViewTouched = ll.getChildAt(i);
                        if (mDownY - parentTop >= mViewTouched.getTop() && mDownY - parentTop <= mViewTouched.getBottom()) {
                            break;
                        }
                    }
                    MenuItemTO menuItemTO = (MenuItemTO)(mViewTouched != null ? mViewTouched.getTag(R.id.tag_menu_item) : null);
                    if (menuItemTO != null && getContext() instanceof Activity) {
                        Activity activity = ((Activity) getContext());
                        Intent intent = new Intent(activity, MenuItemDetailActivity.class);
                        intent.putExtra("json", new Gson().toJson(menuItemTO));
                        intent.putExtra("venueId", mVenueId);
                        intent.putExtra("id", menuItemTO.getId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.push_up_in, R.anim.zoom_out);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores whether an edge scroll was started so the idle scroll callback knows to keep
     * scrolling.
     */
    private void handleMobileCellScroll() {
        mIsMobileScrolling = handleMobileCellScroll(mHoverCellCurrentBounds);
    }

    /**
     * This method is in charge of determining if the hover cell is above
     * or below the bounds of the listview. If so, the listview does an appropriate
     * upward or downward smooth scroll so as to reveal new items.
     */
    public boolean handleMobileCellScroll(Rect r) {
        // Scroll metrics in ListView's own units: offset is scrolled amount, extent the visible
        // part, range the total.
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();

        // Top edge: scrolls up only if the hover top is at or above 0 and content is already
        // scrolled, so nothing happens at offset 0.
        if (hoverViewTop <= 0 && offset > 0) {
            smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        // Bottom edge: scrolls down only while offset+extent is below range, i.e. more content
        // remains below.
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
            return true;
        }

        return false;
    }

    /**
     * This scroll listener is added to the listview in order to handle cell swapping
     * when the cell is either at the top or bottom edge of the listview. If the hover
     * cell is at either edge of the listview, the listview will begin scrolling. As
     * scrolling takes place, the listview continuously checks if new cells became visible
     * and determines whether they are potential candidates for a cell swap.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        // -1 means no callback yet; the first onScroll copies the current values in, so it reports
        // no change.
        private int mPreviousFirstVisibleItem = -1;
        private int mPreviousVisibleItemCount = -1;
        private int mCurrentFirstVisibleItem;
        private int mCurrentVisibleItemCount;
        private int mCurrentScrollState;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            mCurrentFirstVisibleItem = firstVisibleItem;
            mCurrentVisibleItemCount = visibleItemCount;

            mPreviousFirstVisibleItem = (mPreviousFirstVisibleItem == -1) ? mCurrentFirstVisibleItem : mPreviousFirstVisibleItem;
            mPreviousVisibleItemCount = (mPreviousVisibleItemCount == -1) ? mCurrentVisibleItemCount : mPreviousVisibleItemCount;

            // Both checks must run before the previous values are overwritten below.
            checkAndHandleFirstVisibleCellChange();
            checkAndHandleLastVisibleCellChange();

            mPreviousFirstVisibleItem = mCurrentFirstVisibleItem;
            mPreviousVisibleItemCount = mCurrentVisibleItemCount;

        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mCurrentScrollState = scrollState;
            // Copied to the outer field, which touchEventsEnded reads to decide whether to defer
            // the drop.
            mScrollState = scrollState;
            isScrollCompleted();
        }

        /**
         * This method is in charge of invoking 1 of 2 actions. Firstly, if the listview
         * is in a state of scrolling invoked by the hover cell being outside the bounds
         * of the listview, then this scrolling event is continued. Secondly, if the hover
         * cell has already been released, this invokes the animation for the hover cell
         * to return to its correct position after the listview has entered an idle scroll
         * state.
         */
        private void isScrollCompleted() {
            // Acts only when the list is idle and has visible rows; it continues edge scrolling or
            // finishes a deferred drop.
            if (mCurrentVisibleItemCount > 0 && mCurrentScrollState == SCROLL_STATE_IDLE) {
                if (mCellIsMobile && mIsMobileScrolling) {
                    handleMobileCellScroll();
                } else if (mIsWaitingForScrollFinish) {
                    touchEventsEnded();
                }
            }
        }

        /**
         * When the first visible cell has changed during a drag, updates the
         * neighbours of the current drop target.
         */
        public void checkAndHandleFirstVisibleCellChange() {

            if (mCurrentFirstVisibleItem != mPreviousFirstVisibleItem) {
                // Visible rows changed during a drag, so neighbour ids are recomputed for rows
                // newly on or off screen.
                if (mCellIsMobile && mMobileItemId != INVALID_ID) {
                    updateNeighborViewsForID(mCurrent);
                }
            }
        }

        /**
         * When the last visible cell has changed during a drag, updates the
         * neighbours of the current drop target.
         */
        public void checkAndHandleLastVisibleCellChange() {
            // Uses one past the last visible index; first 3 with count 5 gives 8.
            int currentLastVisibleItem = mCurrentFirstVisibleItem + mCurrentVisibleItemCount;
            int previousLastVisibleItem = mPreviousFirstVisibleItem + mPreviousVisibleItemCount;
            if (currentLastVisibleItem != previousLastVisibleItem) {
                if (mCellIsMobile && mMobileItemId != INVALID_ID) {
                    updateNeighborViewsForID(mCurrent);
                }
            }
        }

    };

    /**
     * Must be set before any long press, since the drag and cancel code call setVisibility on it
     * directly.
     */
    public void setNewGroup(View newGroup) {
        this.mNewGroup = newGroup;
    }
}
