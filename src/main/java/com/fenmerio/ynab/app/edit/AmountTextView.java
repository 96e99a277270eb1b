/*
 * Draws a one-line amount, shrinking the font from a fixed default until the text fits the width
 * of the view's first line.
 */
package com.fenmerio.ynab.app.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;

public class AmountTextView extends TextView {
	private final int defaultTextSize = getResources().getDimensionPixelSize((R.dimen.txn_entry_amount_text_size));
	public AmountTextView(Context context) {
		super(context);
	}

	public AmountTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = new Rect();
		getLineBounds(0, rect);
		int viewWidth = rect.width();
		// A zero width means the view has no line bounds yet, so no size is computed and the text
		// keeps its current size.
		if (viewWidth > 0) {
			Paint myPaint = new Paint(getPaint());
			CharSequence text = getText();
			int textLength = text.length();
			float textWidth;
			// Each draw restarts from the default size, so shorter text grows back instead of
			// keeping an earlier shrunken size.
			int textSize = defaultTextSize;

			do
			{
				myPaint.setTextSize(textSize);
				textWidth = myPaint.measureText(text, 0, textLength);
				// The int is scaled and truncated: with a 40px default and text that measures
				// 500px in a 300px line, and width proportional to size, the size goes 40, 32, 25,
				// 20, where 250px fits.
				if (textWidth > viewWidth)
					textSize *= 0.8f;	// shrink text by 20%
			}
			while (textWidth > viewWidth);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		super.onDraw(canvas);
	}
}
