package com.github.kr328.clash.view;

import android.animation.ValueAnimator;
import android.widget.TextView;



public final /* synthetic */ class AiScribbleView$$ExternalSyntheticLambda0 implements ValueAnimator.AnimatorUpdateListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ AiScribbleView$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The class id picks the target object and the property that each animation frame updates.
        switch (this.$r8$classId) {
            // Cases 0 and 3 store the frame value as the view's progress t and request a redraw.
            case 0:
                float scribbleProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                AiScribbleView aiScribbleView = (AiScribbleView) this.f$0;
                aiScribbleView.t = scribbleProgress;
                aiScribbleView.invalidate();
                return;
            case 3:
                float barProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                AiLoadingBarView aiLoadingBarView = (AiLoadingBarView) this.f$0;
                aiLoadingBarView.t = barProgress;
                aiLoadingBarView.invalidate();
                return;
            // Any other id treats the target as a TextView and fades it by the animated value.
            default:
                float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                TextView textView = (TextView) this.f$0;
                textView.setAlpha(alpha);
                return;
        }
    }
}
