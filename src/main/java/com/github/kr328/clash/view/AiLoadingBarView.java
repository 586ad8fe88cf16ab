/*
 * Draws an indeterminate loading bar: a faint pill-shaped track with a solid segment that sweeps
 * from left to right once every 1.4 s, without end. The animator writes its 0..1 value into t
 * through AiAnimationListener kind 3, which also invalidates the view. onDraw turns t into the
 * segment's position. Attach, detach and visibility changes start and cancel the animator, so it
 * runs only while the bar can be seen.
 */
package com.github.kr328.clash.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.kr328.clash.AiActivity;

public final class AiLoadingBarView extends View {
    /**
     * Current sweep phase from 0 to 1. The listener writes it each frame, and only onDraw reads
     * it.
     */
    public float t;
    public final Paint track;
    public final Paint bar;
    public final RectF rect = new RectF();
    public final float density;
    public final ValueAnimator run;
    public final Path clip = new Path();
    public int color = Color.BLACK;

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int value) {
        this.color = value;
        this.bar.setColor(value);
        // The track reuses the bar color at 12% of its alpha; for example, opaque 255 gives (int)
        // 30.6 = 30.
        float trackAlpha = Color.alpha(value) * 0.12f;
        this.track.setColor(Color.argb((int) trackAlpha, Color.red(value), Color.green(value), Color.blue(value)));
        invalidate();
    }

    public AiLoadingBarView(AiActivity context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        this.track = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(1400L);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new AiAnimationListener(3, this));
        this.run = valueAnimator;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ValueAnimator valueAnimator = this.run;
        if (!valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        this.run.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        ValueAnimator valueAnimator = this.run;
        if (isVisible && isAttachedToWindow() && !valueAnimator.isStarted()) {
            valueAnimator.start();
        } else if (!isVisible && valueAnimator.isStarted()) {
            valueAnimator.cancel();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and is always 112 by 3 dp, for example 224 by 6 px at density
        // 2.
        setMeasuredDimension((int) (112 * this.density), (int) (3 * this.density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float r = height / 2;
        RectF rectF = this.rect;
        rectF.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(rectF, r, r, this.track);
        float segW = width * 0.38f;
        float t = this.t;
        // ease-in-out cubic: the segment slides in from the left and out past the right edge
        float eased = t < 0.5f ? t * 4 * t * t : 1 - (((float) Math.pow((-2 * t) + 2, 3.0d)) / 2);
        // The offset runs from -segW to width, so the segment starts fully hidden at the left and
        // ends fully hidden at the right. With width 100, segW is 38; t 0.25 eases to 0.0625,
        // which gives an offset of -29.375.
        float offset = (-segW) + ((width + segW) * eased);
        canvas.save();
        Path path = this.clip;
        path.reset();
        path.addRoundRect(rectF, r, r, Path.Direction.CW);
        // Clipping to the track pill trims whatever part of the segment hangs past either end.
        canvas.clipPath(path);
        // rect is reused for the segment, so this step must come after the track is drawn and the
        // clip path is built from it.
        rectF.set(offset, 0.0f, segW + offset, height);
        canvas.drawRoundRect(rectF, r, r, this.bar);
        canvas.restore();
    }
}
