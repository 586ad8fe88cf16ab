/*
 * Animates a hand-drawn scribble made of three strokes in a 100-unit box. The strokes are inked in
 * turn, held whole, then erased from their start in the same order, looping every 3 s.
 * AiAnimationListener kind 0 writes the animator's 0..1 value into t and invalidates. onDraw maps
 * t to a draw phase and an erase phase, and each stroke's SHARE slice of those phases sets how
 * much of it shows. When the system animator duration scale is 0, t rests at emphasisAt, a still
 * frame with every stroke whole.
 */
package com.github.kr328.clash.view;

import android.animation.ValueAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.kr328.clash.AiActivity;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class AiScribbleView extends View {
    /**
     * The t at which drawing completes. It is also the resting value, where all three strokes are
     * whole and none has been erased.
     */
    private static final float emphasisAt = 0.56f;
    private static final float drawFrom = 0.0f;
    public final float widthDp;
    public final Paint ink;
    public final Paint glow;
    public final float density;
    public final Path segment;
    public final ArrayList<PathMeasure> measures;
    public final ArrayList<Float> lengths;
    public float t;
    public final ValueAnimator pen;
    public int color;
    public final float[] pos;
    /**
     * The slice of overall phase given to each path, in measures order. The main line takes
     * 0..0.66, the cross stroke 0.72..0.9 and the dot 0.93..1, leaving short pauses between them.
     */
    public static final Pair[] SHARE = {new Pair(0.0f, 0.66f), new Pair(0.72f, 0.9f), new Pair(0.93f, 1.0f)};
    private static final float drawTo = 0.97f;

    /** Where t stands between from and to, clamped to 0..1. */
    static float phase(float t, float from, float to) {
        // For example, phase(0.5, 0, 0.66) is about 0.758. Any t before from gives 0, and any t
        // after to gives 1.
        return RangesKt.coerceIn((t - from) / (to - from), 0.0f, 1.0f);
    }

    /** How far path i is drawn at overall progress k, within its SHARE range. */
    static float progress(int i, float k) {
        Pair share = SHARE[i];
        return phase(k, ((Float) share.getFirst()).floatValue(), ((Float) share.getSecond()).floatValue());
    }

    public final int getColor() {
        return this.color;
    }

    public final boolean lightInk() {
        double r = Color.red(this.color) / 255.0d;
        double g = Color.green(this.color) / 255.0d;
        double b = Color.blue(this.color) / 255.0d;
        // Counts the color as light when the weighted luma of its raw channels is above one half.
        // White scores 1 and counts as light; black scores 0 and does not.
        return ((0.7152d * g) + (0.2126d * r) + (0.0722d * b)) > 0.5d;
    }

    public final void setColor(int value) {
        this.color = value;
        this.ink.setColor(value);
        // The glow keeps the ink color at 45% of its alpha, so 255 becomes 114.
        float glowAlpha = Color.alpha(value) * 0.45f;
        this.glow.setColor(Color.argb((int) glowAlpha, Color.red(value), Color.green(value), Color.blue(value)));
        // Only light ink draws the blurred glow, so it gets a software layer for the blur mask
        // filter. Dark ink goes back to no layer.
        setLayerType(lightInk() ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
        invalidate();
    }

    public AiScribbleView(AiActivity context, float widthDp) {
        super(context);
        this.widthDp = widthDp;
        this.density = getResources().getDisplayMetrics().density;
        Path path = new Path();
        path.moveTo(10.0f, 54.0f);
        path.cubicTo(18.0f, 40.0f, 27.0f, 20.0f, 35.0f, 9.0f);
        path.cubicTo(36.0f, 7.5f, 37.5f, 7.5f, 38.0f, 9.0f);
        path.cubicTo(42.0f, 24.0f, 47.0f, 42.0f, 52.0f, 53.0f);
        path.cubicTo(54.0f, 57.0f, 58.0f, 55.0f, 61.0f, 49.0f);
        path.cubicTo(63.0f, 44.0f, 65.0f, 36.0f, 67.0f, 30.0f);
        path.cubicTo(67.0f, 38.0f, 66.0f, 46.0f, 68.0f, 51.0f);
        path.cubicTo(70.0f, 56.0f, 76.0f, 55.0f, 82.0f, 48.0f);
        Path crossPath = new Path();
        crossPath.moveTo(20.0f, 38.0f);
        crossPath.cubicTo(28.0f, 35.5f, 38.0f, 34.5f, 47.0f, 36.0f);
        Path dotPath = new Path();
        dotPath.moveTo(69.5f, 17.0f);
        dotPath.lineTo(71.0f, 15.8f);
        Iterable<Path> paths = CollectionsKt.listOf(path, crossPath, dotPath);
        ArrayList<PathMeasure> measureList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
        for (Path item : paths) {
            measureList.add(new PathMeasure(item, false));
        }
        this.measures = measureList;
        ArrayList<Float> lengthList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.measures, 10));
        for (PathMeasure item : this.measures) {
            lengthList.add(item.getLength());
        }
        this.lengths = lengthList;
        this.segment = new Path();
        this.pos = new float[2];
        Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inkPaint.setStyle(Paint.Style.STROKE);
        inkPaint.setStrokeCap(Paint.Cap.ROUND);
        inkPaint.setStrokeJoin(Paint.Join.ROUND);
        this.ink = inkPaint;
        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setMaskFilter(new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL));
        this.glow = glowPaint;
        this.color = Color.BLACK;
        this.t = emphasisAt;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(3000L);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new AiAnimationListener(0, this));
        this.pen = valueAnimator;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        float animationsOn = Settings.Global.getFloat(getContext().getContentResolver(), "animator_duration_scale", 1.0f);
        // A duration scale of 0 means animations are off, so the view shows the still frame
        // instead of starting the animator.
        if (animationsOn == 0.0f) {
            this.t = emphasisAt;
            invalidate();
        } else {
            ValueAnimator valueAnimator = this.pen;
            if (!valueAnimator.isStarted()) {
                valueAnimator.start();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        this.pen.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        float animationsOn = Settings.Global.getFloat(getContext().getContentResolver(), "animator_duration_scale", 1.0f);
        if (animationsOn == 0.0f) {
            return;
        }
        ValueAnimator valueAnimator = this.pen;
        if (isVisible && isAttachedToWindow() && !valueAnimator.isStarted()) {
            valueAnimator.start();
        } else if (!isVisible && valueAnimator.isStarted()) {
            valueAnimator.cancel();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (this.widthDp * this.density);
        // The height is 0.64 of the width, which holds the paths, since their y values stay below
        // 64 in the 100-unit box.
        setMeasuredDimension(w, (int) (w * 0.64f));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float p = this.t;
        float k = phase(p, drawFrom, emphasisAt);
        // Erasing begins at t 0.6 after a short hold and ends at 0.97. From 0.97 to 1, head and
        // tail both equal each length, so nothing is drawn.
        float aliveStarts = phase(p, 0.6f, drawTo);
        float unit = getWidth() / this.density;
        canvas.save();
        // paths are laid out in a 100-unit wide box
        canvas.scale(getWidth() / 100.0f, getWidth() / 100.0f);
        // unit is the view width in dp. The stroke is 4.2 path units at 72 dp or wider and grows
        // to 8.4 at 36 dp, which keeps narrow views readable.
        float strokeDp = RangesKt.coerceIn(72.0f / unit, 1.0f, 2.0f) * 4.2f;
        Paint inkPaint = this.ink;
        inkPaint.setStrokeWidth(strokeDp);
        ArrayList<PathMeasure> measureList = this.measures;
        int size = measureList.size();
        Pair<Float, Float> last = null;
        for (int i = 0; i < size; i++) {
            float length = this.lengths.get(i);
            float head = progress(i, k) * length;
            float tail = progress(i, aliveStarts) * length;
            // A path is skipped when its head does not pass its tail, that is, before it starts or
            // after it is fully erased. At t 0.28, for example, k is 0.5: the main line shows
            // about 75.8% of its length, while the cross stroke's head is 0 and it is skipped.
            if (!(head <= tail)) {
                Path seg = this.segment;
                seg.reset();
                measureList.get(i).getSegment(tail, head, seg, true);
                canvas.drawPath(seg, inkPaint);
                // remember the pen tip for the glow
                if (head < length) {
                    // While a path is still being inked, the tip is its moving head.
                    measureList.get(i).getPosTan(head, this.pos, null);
                    last = new Pair<>(this.pos[0], this.pos[1]);
                } else if (tail > 0.0f) {
                    // Once a path is whole, the tip is its erasing tail. A whole path with nothing
                    // erased yet leaves last unchanged.
                    measureList.get(i).getPosTan(tail, this.pos, null);
                    last = new Pair<>(this.pos[0], this.pos[1]);
                }
            }
        }
        // last holds the tip of the highest-index path still showing, so the glow follows the
        // newest stroke. The glow is drawn only for light ink, with a radius of 1.6 times the
        // stroke width.
        if (last != null && lightInk()) {
            canvas.drawCircle(last.getFirst().floatValue(), last.getSecond().floatValue(), strokeDp * 1.6f, this.glow);
        }
        canvas.restore();
    }
}
