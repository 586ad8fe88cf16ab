package com.github.kr328.clash.view;

import android.animation.ValueAnimator;
import android.widget.TextView;



/**
 * One listener class serves several animations, and kind decides how target is cast. A mismatched
 * kind and target fails with ClassCastException on the first frame.
 */
public final class AiAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AiAnimationListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The kind picks the target object and the property that each animation frame updates.
        switch (this.kind) {
            // Cases 0 and 3 store the frame value as the view's progress t and request a redraw.
            case 0:
                // The animator must produce Float values; any other type fails this cast.
                float scribbleProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                AiScribbleView aiScribbleView = (AiScribbleView) this.target;
                aiScribbleView.t = scribbleProgress;
                aiScribbleView.invalidate();
                return;
            case 3:
                float barProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                AiLoadingBarView aiLoadingBarView = (AiLoadingBarView) this.target;
                aiLoadingBarView.t = barProgress;
                aiLoadingBarView.invalidate();
                return;
            // Any other kind treats the target as a TextView and fades it by the animated value.
            default:
                float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                TextView textView = (TextView) this.target;
                textView.setAlpha(alpha);
                return;
        }
    }
}
