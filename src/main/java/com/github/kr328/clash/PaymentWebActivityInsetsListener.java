/*
 * Sets the toolbar's top padding to the status-bar inset plus 8 dp each time insets arrive,
 * keeping the other three paddings.
 */
package com.github.kr328.clash;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PaymentWebActivityInsetsListener implements OnApplyWindowInsetsListener {
    public final float density;

    public PaymentWebActivityInsetsListener(float density) {
        super();
        this.density = density;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Keep the toolbar below the status bar
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        int statusBarTop = statusBars.top;
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        int basePadding = ((int) (8 * this.density));
        // Computed from the fixed base rather than from the current padding, so repeated
        // dispatches don't pile up. With density 3 and a 72 px inset, the padding is 96.
        int paddingTop = statusBarTop + basePadding;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Returned unconsumed so the bar's children still receive them.
        return insets;
    }
}
