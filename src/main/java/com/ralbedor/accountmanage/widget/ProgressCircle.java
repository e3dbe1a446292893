/*
 * View that draws progress as an orange arc starting at 12 o'clock and sweeping clockwise over the
 * fraction progress/max. setMax only stores the value. setProgress stores its value, requests a
 * redraw and then reports the pair to the optional listener. Max must be set before progress for
 * the fraction to mean anything; while max is 0 or negative, no arc is drawn.
 */
package com.ralbedor.accountmanage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralbedor.accountmanage.R;

/**
 * 圆形下载进度：以圆弧画出 progress/max
 */
public class ProgressCircle extends View {

	private int max;
	private int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private ProgressChangeListener listener;

	public interface ProgressChangeListener {
		void onProgressChange(int current, int max);
	}

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.orange_download_progress));
		paint.setStyle(Paint.Style.STROKE);
		// The 12 px stroke is centred on the oval's edge, which is why onDraw insets the oval by
		// half of it.
		paint.setStrokeWidth(12);
	}

	public void setOnProgressChangeListener(ProgressChangeListener listener) {
		this.listener = listener;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// invalidate only schedules onDraw, so the listener is called before the new arc is drawn.
		invalidate();
		if (listener != null)
			listener.onProgressChange(progress, max);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 6 px inset, half the stroke width, keeps the whole stroke inside the view's bounds.
		oval.set(6, 6, getWidth() - 6, getHeight() - 6);
		// Starts at -90 degrees, which is straight up. Multiplying by 360f first keeps the
		// fraction: 25 of 100 gives a 90-degree sweep, where integer division would give 0.
		canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
	}
}
