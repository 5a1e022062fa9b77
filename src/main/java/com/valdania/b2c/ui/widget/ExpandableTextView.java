/*
 * Shows text clipped to a resource-defined line limit, with an expand/collapse image button below
 * it that appears only when the full text needs more lines than that limit. setText resets to the
 * collapsed state and starts a LinesCountTask that estimates the wrapped line count off the UI
 * thread. The task's onPostExecute then either shows the button with an OnExpandListener holding
 * that count, or hides it. The listener toggles mIsExpanded and swaps maxLines between the full
 * count and the collapsed limit. Both helpers reach the view through a WeakReference, and the
 * pending task is cancelled when new text arrives or the view detaches.
 */
package com.valdania.b2c.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.utils.TextViewUtils;

import java.lang.ref.WeakReference;

public class ExpandableTextView extends LinearLayout {

    private TextView mTextView;
    private boolean mIsExpanded = false;
    private ImageView mExpandBtn;
    private int mPadding;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextView getTextView() {
        return mTextView;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public ImageView getExpandBtn() {
        return mExpandBtn;
    }

    public int getPadding() {
        return mPadding;
    }

    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Half the text_view dimension. It pads both the text and the button, and three times this
        // value is passed as the inset for the line count.
        mPadding = getResources().getDimensionPixelSize(R.dimen.text_view)/2;
        // Inflated without a parent, so the LayoutParams set below are the ones the layout uses.
        mTextView = (TextView) View.inflate(getContext(), R.layout.expandable_text_view, null);
        mTextView.setPadding(mPadding, mPadding, mPadding, mPadding);
        mTextView.setLinksClickable(true);
        mTextView.setTextColor(getContext().getResources().getColor(android.R.color.black));
        mTextView.setLineSpacing(getResources().getDimensionPixelSize(R.dimen.venue_about_line_spacing), 1);
        // When the text is clipped by maxLines, the last visible line ends with an ellipsis.
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.text_view_margin);
        mTextView.setLayoutParams(layoutParams);
        mTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        mTextView.setMaxLines(getResources().getInteger(R.integer.max_lines_cnt_about));
        addView(mTextView);
        mExpandBtn = new ImageView(getContext());
        mExpandBtn.setPadding(mPadding, mPadding, mPadding, mPadding);
        // Stays hidden until a line count exceeds the collapsed limit.
        mExpandBtn.setVisibility(GONE);
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        mExpandBtn.setLayoutParams(vl);
        addView(mExpandBtn);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling keeps a running count from updating the button after the view has left the
        // window.
        if (task != null)
            task.cancel(true);
    }

    private LinesCountTask task;

    public void setText(String str) {
        mTextView.setText(str);
        // New text always starts collapsed. The button keeps its old visibility and listener until
        // the new task's onPostExecute replaces them.
        mIsExpanded = false;
        mTextView.setMaxLines(getResources().getInteger(R.integer.max_lines_cnt_about));
            // A cancelled AsyncTask does not get onPostExecute, so an older, slower count cannot
            // overwrite the button state for the new text.
            if (task != null)
                task.cancel(true);
            task = new LinesCountTask(this);
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
            // requested explicitly. Older versions have only execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str);
            }else {
                task.execute(str);
            }
    }

    /**
     * Records the flag only; OnExpandListener changes maxLines and the icon itself.
     */
    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }

    private static class OnExpandListener implements View.OnClickListener {

        private WeakReference<ExpandableTextView> parentReferences;
        /**
         * Full line count measured when the task finished, used as maxLines while expanded.
         */
        private int linesCnt;

        public OnExpandListener (ExpandableTextView parent, int linesCnt) {
            parentReferences = new WeakReference<ExpandableTextView>(parent);
            this.linesCnt = linesCnt;
        }

        @Override
        public void onClick(View v) {
            if (parentReferences.get() != null) {
                ExpandableTextView parent = parentReferences.get();
                // The flag is flipped first, and the new state decides what to apply. Expanded
                // sets linesCnt lines and the collapse icon; collapsed sets the resource limit and
                // the expand icon. The cast works because this listener is only attached to
                // mExpandBtn.
                parent.setExpanded(!parent.isExpanded());
                if (parent.isExpanded()) {
                    parent.getTextView().setMaxLines(linesCnt);
                    ((ImageView) v).setImageResource(R.drawable.ic_navigation_collapse);
                } else {
                    parent.getTextView().setMaxLines(parent.getResources().getInteger(R.integer.max_lines_cnt_about));
                    ((ImageView) v).setImageResource(R.drawable.ic_navigation_expand);
                }
            }
        }
    }

    private static class LinesCountTask extends AsyncTask<String, Void, Integer> {

        private WeakReference<ExpandableTextView> parentReferences;

        public LinesCountTask(ExpandableTextView parent) {
            parentReferences = new WeakReference<ExpandableTextView>(parent);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {

                if (parentReferences.get() != null) {
                    ExpandableTextView parent = parentReferences.get();
                    Rect boundsTmp = new Rect();
                    Paint textPaint = new Paint();
                    textPaint.setTextSize(parent.getTextView().getTextSize());
                    textPaint.getTextBounds(params[0], 0, params[0].length(), boundsTmp);
                    // Wrapping is estimated against the width of the whole window's decor view,
                    // minus three paddings, using the label's text size and typeface. The context
                    // must be an Activity; otherwise the cast throws and the catch below logs it.
                    int linesCnt = TextViewUtils.getLinesCount(parent.getContext(), params[0],
                            parent.getTextView().getTextSize(), ((Activity) parent.getContext()).getWindow().getDecorView().getWidth(),
                            parent.getTextView().getTypeface(), parent.getPadding() * 3);
                    return linesCnt;
                }
            } catch (Exception e) {
                Log.e("ExpandableTextView", Log.getStackTraceString(e));
            }
            // Returned when the view is gone or anything throws, which leads onPostExecute to hide
            // the button for any non-negative limit.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer linesCnt) {
            super.onPostExecute(linesCnt);
            try {

                if (parentReferences.get() != null) {
                    ExpandableTextView parent = parentReferences.get();
                    // For example, with a limit of 5, a count of 8 shows the button and the
                    // listener toggles between 8 and 5 lines. A count of 5 hides the button.
                    if (linesCnt > parent.getResources().getInteger(R.integer.max_lines_cnt_about)) {
                        parent.getExpandBtn().setVisibility(VISIBLE);
                        parent.getExpandBtn().setImageResource(R.drawable.ic_navigation_expand);
                        parent.getExpandBtn().setOnClickListener(new OnExpandListener(parent, linesCnt));
                    } else {
                        parent.getExpandBtn().setVisibility(GONE);
                    }
                }
            }catch (Exception e) {
            Log.e("ExpandableTextView", Log.getStackTraceString(e));
            }
        }
    }
}
