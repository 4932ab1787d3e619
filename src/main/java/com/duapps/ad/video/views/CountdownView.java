/*
 * A centred white TextView that draws a progress ring behind its text. update sets the ring's fill
 * and the number, and setSkip(true) fills the ring and shows Skip.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows a number inside a ring filled to a percent, or the word "Skip".
 */
public class CountdownView extends TextView {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();
	private int percent;

	public CountdownView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4F);
		ringPaint.setColor(Color.WHITE);
	}

	public void update(int percent, int number) {
		this.percent = percent;
		setText(String.valueOf(number));
	}

	public int getPercent() {
		return percent;
	}

	public void setSkip(boolean skip) {
		// setSkip(false) leaves the text and the ring as they are.
		if (skip) {
			percent = 100;
			setText("Skip");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Shrinks the square by the 4 px stroke width so the ring stays inside the view.
		float size = Math.min(getWidth(), getHeight()) - 4F;
		ringBounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		// Sweeps clockwise from 12 o'clock, so percent 33 gives about 119 degrees; it is drawn
		// before super.onDraw so the text sits on top.
		canvas.drawArc(ringBounds, -90F, 360F * percent / 100, false, ringPaint);
		super.onDraw(canvas);
	}
}
