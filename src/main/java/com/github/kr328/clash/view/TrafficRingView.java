/*
 * Draws a round gauge: a full-circle track, an arc that fills clockwise from 12 o'clock by
 * progress, a bold center label and an optional smaller label beneath it. warning switches the arc
 * and the center text to the warning color. The state fields are public and have no setters, so a
 * change appears only when the view next draws.
 */
package com.github.kr328.clash.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.kr328.clash.ShopActivity;

public final class TrafficRingView extends View {
    public final Paint textPaint;
    public final float density;
    public float progress;
    public final Paint arcPaint;
    public final RectF rect = new RectF();
    public String subText = "";
    public final Paint subPaint;
    public final float strokeWidth;
    public String centerText = "";
    public boolean warning;
    public final Paint trackPaint;

    public TrafficRingView(ShopActivity context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        this.strokeWidth = 7 * this.density;
        Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(this.strokeWidth);
        track.setColor(Color.parseColor("#E5E7EB"));
        this.trackPaint = track;
        Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(this.strokeWidth);
        arc.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint = arc;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        this.textPaint = text;
        Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
        sub.setTextAlign(Paint.Align.CENTER);
        sub.setColor(Color.parseColor("#94A3B8"));
        this.subPaint = sub;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (74 * this.density);
        // 74 dp is the preferred size. resolveSize keeps it unless the parent's spec is exact or
        // smaller.
        setMeasuredDimension(View.resolveSize(size, widthMeasureSpec), View.resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Insetting by half the stroke plus 1 px keeps the stroke inside the view; at density 2
        // the stroke is 14 px and the inset is 8 px. A non-square view gets an oval ring.
        float pad = (this.strokeWidth / 2.0f) + 1.0f;
        RectF rectF = this.rect;
        rectF.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawArc(rectF, 0.0f, 360.0f, false, this.trackPaint);
        Paint paint = this.arcPaint;
        paint.setColor(this.warning ? Color.parseColor("#EA580C") : Color.parseColor("#7C3AED"));
        // The sweep is progress times 360 degrees, starting from -90; for example, 0.25 gives a
        // quarter ring that ends at 3 o'clock.
        canvas.drawArc(rectF, -90.0f, this.progress * 360.0f, false, paint);
        Paint text = this.textPaint;
        text.setColor(this.warning ? Color.parseColor("#EA580C") : Color.parseColor("#0F172A"));
        text.setTextSize(14 * this.density);
        this.subPaint.setTextSize(9 * this.density);
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The center label's baseline sits 2 dp below the center and the sub label's 15 dp below
        // it, stacking them around the middle.
        canvas.drawText(this.centerText, cx, (2 * this.density) + cy, text);
        if (this.subText.length() > 0) {
            canvas.drawText(this.subText, cx, cy + (15 * this.density), this.subPaint);
        }
    }
}
