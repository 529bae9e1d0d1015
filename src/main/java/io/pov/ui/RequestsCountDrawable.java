/*
 * Badge drawable that paints a short text in bold white on a rounded, shadowed rectangle sized to
 * that text when the drawable is built. The text is fixed at construction, so a new count needs a
 * new instance.
 */
package io.pov.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import io.pov.util.CommonUtil;

public class RequestsCountDrawable extends Drawable {

	private final float textSize;
	private final float textPadding;
	private final float bgRadius;
	private final Paint paint;
	private final Paint bgPaint;
	private final String text;
	private final RectF bgRect;

	public RequestsCountDrawable(Context context, String text) {
		this.text = text;
		paint = new Paint();
		bgPaint = new Paint();

		textSize = CommonUtil.dipToPx(context, 10);

		textPadding = CommonUtil.dipToPx(context, 3);

		bgRadius = CommonUtil.dipToPx(context, 2);

		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.LEFT);

		float w = paint.measureText(text);

		// The box is the text width plus 3 dp on each side, and the text size plus 3 dp high; e.g.
		// 20 px of text at density 1 gives 26 × 13 px, with the text baseline at y = textSize.
		bgRect = new RectF(0, 0, w + 2*textPadding, textSize + textPadding);

		bgPaint.setARGB(255, 204, 12, 21);
		bgPaint.setStyle(Style.FILL);
		bgPaint.setAntiAlias(true);
		bgPaint.setShadowLayer(textPadding / 3, textPadding / 3, textPadding / 3, Color.BLACK);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(bgRect, bgRadius, bgRadius, bgPaint);
		canvas.drawText(text, textPadding, textSize, paint);
	}

	/**
	 * Alpha and color filter reach only the text paint; the background keeps its own.
	 */
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
        	return PixelFormat.TRANSLUCENT;
	}
}
