/*
 * Reads its colors, sizes, max and style from XML attributes once, in the constructor. onDraw
 * redraws from the current progress. setProgress clamps into 0..max and posts an invalidate, so it
 * may be called off the UI thread. onDraw paints the full track arc, then the progress share of
 * sweepAngle, then the whole-number percentage. Subclasses change the arc only by setting
 * startAngle and sweepAngle.
 */
package com.quabemex.traffic.view.self;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quabemex.traffic.R;

/**
 * 圆环进度条: a ring in roundColor with the progress share drawn over it in roundProgressColor, and
 * optionally the percentage in the middle. style STROKE (0) draws an arc, FILL (1) a pie.
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int roundColor, roundProgressColor, textColor, max, progress, style;
	private float roundWidth, textSize;
	private boolean textIsDisplayable;
	/** 圆弧的起始角度和总角度 */
	protected float startAngle = -90, sweepAngle = 360;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 30);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 10);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, 0);
		a.recycle();
	}

	public synchronized void setProgress(int progress) {
		// Example with max 100: -5 becomes 0 and 130 becomes 100.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring is centred at (center, center), the middle of the top-left square whose side is
		// the smaller dimension. The radius is inset by half the stroke so the stroke stays inside
		// that square.
		float center = Math.min(getWidth(), getHeight()) / 2f;
		float radius = center - roundWidth / 2;
		RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
		paint.setStrokeWidth(roundWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(roundColor);
		canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
		paint.setColor(roundProgressColor);
		paint.setStyle(style == 1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		// With sweep 360, progress 25 and max 100, the arc covers 90 degrees. useCenter is true
		// only for style 1, which closes the arc into a pie.
		canvas.drawArc(oval, startAngle, sweepAngle * progress / max, style == 1, paint);
		if (textIsDisplayable) {
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// Truncated, not rounded: progress 2 of max 3 shows 66%.
			String text = (int) (100f * progress / max) + "%";
			// The baseline sits half the text size below the centre, which roughly centres the
			// digits vertically.
			canvas.drawText(text, center - paint.measureText(text) / 2, center + textSize / 2, paint);
		}
	}
}
