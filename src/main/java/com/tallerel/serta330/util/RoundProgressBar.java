/*
 * Draws a full light-grey ring, then a blue arc over it from twelve o'clock clockwise covering
 * progress/max, then the number centred inside. Each setter stores its value and invalidates the
 * view, so the next draw shows it.
 */
package com.tallerel.serta330.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to progress/max, with a number in its middle. The Angle page shows the target
 * angle in it while a button is held or a memory move runs.
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;
	private int text;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setText(int text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring width follows the width alone, but the radius uses the shorter side; for
		// example, 200x100 gives a ring width of 20 and a radius of 50 - 20 = 30.
		float ringWidth = getWidth() / 10f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(Color.rgb(0, 120, 215));
		// A start of -90° is twelve o'clock; for example, progress 26 of max 60 sweeps 360 * 26 /
		// 60 = 156°.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(radius * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Moving the baseline by half of descent plus ascent centres the digits vertically on cy.
		canvas.drawText(String.valueOf(text), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
