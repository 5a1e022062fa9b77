/*
 * Text measuring and formatting helpers for TextViews, plus a short number derived from a client
 * id.
 */
package com.valdania.b2c.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextViewUtils {
	private static final int MOD = 1000;
	private static final int GENERATOR = 997;

	public static DecimalFormat getDecimalFormatForPrice(){
		// Groups thousands with a space and shows at most two decimals, so 1234567.5 becomes "1
		// 234 567.5" and 12.0 becomes "12"; the decimal mark comes from the default locale.
		DecimalFormat df = new DecimalFormat("#,##0.##");
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		df.setDecimalFormatSymbols(symbols);
		return df;
	}

	public static int getLinesCount(Context ctx, CharSequence text, float textSize, int deviceWidth, Typeface typeface, int padding) {
	    TextView textView = new TextView(ctx);
		textView.setPadding(padding, padding, padding, padding);
	    textView.setTypeface(typeface);
		textView.setText(text, TextView.BufferType.SPANNABLE);
		textView.setTextSize(textSize);

		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The off-screen view is measured at most deviceWidth wide, with padding on both sides and
		// free height, so getLineCount reflects the wrapping.
		textView.measure(widthMeasureSpec, heightMeasureSpec);
		return textView.getLineCount();
	}

	public static int getTextWidth(String text, TextView tv) {
		Rect bounds = new Rect();
		// The dots give visible glyphs at both ends, so leading and trailing spaces count in the
		// bounds.
		text = "." + text + ".";
		Paint textPaint = tv.getPaint();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}
	
	/**
	 * Returns one space followed by one &#160; entity for each space destTV needs to cover the
	 * source text's width plus 10dp.
	 */
	public static String getWhiteCharsForText(String text, TextView sourceTV, TextView destTV)
	{
		int width = getTextWidth(text, sourceTV);
		width += AndroidUtils.dpToPx(10);
		String whiteChars = "";
		while(width > getTextWidth(whiteChars, destTV))
		{
			whiteChars += " ";
		}
		String res = " ";
		for(int i = 0; i < whiteChars.length(); i++)
		{
			res += "&#160;";
		}
		return res;
	}

	public static String getClientHashedId(Long id)
	{
		// For a non-negative id, the last three digits are multiplied by 997 and taken modulo
		// 1000: 1234 gives 234*997=233298, so "298". A negative id gives a negative result.
		return String.valueOf((id % TextViewUtils.MOD * TextViewUtils.GENERATOR) % TextViewUtils.MOD);
	}
}
