/*
 * Describes the import-from-QR profile source, resolving its name, summary and icon from resources
 * through the given context on each call.
 */
package com.github.kr328.clash.design.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.github.metacubex.clash.alpha.R;

public final class ProfileProvider$QR extends ProfileProvider {
    @Override
    public final String getName() {
        return context.getString(R.string.qr);
    }

    @Override
    public final String getSummary() {
        return context.getString(R.string.import_from_qr);
    }

    @Override
    public final Drawable getIcon() {
        return context.getDrawable(R.drawable.baseline_qr_code_scanner);
    }

    /**
     * Held for the object's lifetime, and every getter reads resources through it.
     */
    public final Context context;

    public ProfileProvider$QR(Context context) {
        this.context = context;
    }
}
