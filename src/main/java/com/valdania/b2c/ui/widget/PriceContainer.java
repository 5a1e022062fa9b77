/*
 * Lays out a price label and a bold total label, both 16sp, in a right-aligned row, and stacks
 * them vertically when the row is too narrow for the total. onMeasure measures normally, then
 * compares the total's text width against the space left after the price and twice the text_view
 * dimension, and picks the orientation. The bounds Rect is reused on each measure.
 */
package com.valdania.b2c.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdania.R;

public class PriceContainer extends LinearLayout {

    TextView priceTotal;

    public TextView getPriceTotalField() {
        return priceTotal;
    }

    TextView price;
    Rect bounds;

    public TextView getPriceField() {
        return price;
    }

    public PriceContainer(Context context) {
        super(context);
        init(context);
    }

    public PriceContainer(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PriceContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {

        bounds = new Rect();

        priceTotal = new TextView(context);
        price = new TextViewRobotoLight(context);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        price.setLayoutParams(params);
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        priceTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        priceTotal.setTypeface(priceTotal.getTypeface(), Typeface.BOLD);
        priceTotal.setGravity(Gravity.RIGHT);
        addView(price);
        addView(priceTotal);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        Paint textPaint = priceTotal.getPaint();
        // The "d " prefix adds the width of two extra characters to the measured total, leaving
        // some margin.
        String tmp = "d " + priceTotal.getText();
        textPaint.getTextBounds(tmp, 0, tmp.length(), bounds);

        int width = bounds.width();

        // Example: a container width of 400, a price of 250 and a dimension of 20 leave a space of
        // 110. A total 90 wide stays horizontal; 120 switches to vertical. A total that is not
        // visible always gives horizontal.
        int space = getMeasuredWidth() - price.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.text_view) * 2;

        if (space > width || priceTotal.getVisibility() != VISIBLE) {

            // setOrientation requests a new layout only when the value changes, so the new
            // orientation takes effect on the next measure pass.
            if (getOrientation() != LinearLayout.HORIZONTAL) {
                setOrientation(LinearLayout.HORIZONTAL);
            }
        } else {
            if (getOrientation() != LinearLayout.VERTICAL) {
                setOrientation(LinearLayout.VERTICAL);
            }
        }
    }
}
