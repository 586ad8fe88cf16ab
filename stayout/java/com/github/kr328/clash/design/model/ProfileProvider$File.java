/*
 * Describes the import-from-file profile source, resolving its name, summary and icon from
 * resources through the given context on each call.
 */
package com.github.kr328.clash.design.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.github.metacubex.clash.alpha.R;

public final class ProfileProvider$File extends ProfileProvider {
    @Override
    public final String getName() {
        return context.getString(R.string.file);
    }

    @Override
    public final String getSummary() {
        return context.getString(R.string.import_from_file);
    }

    @Override
    public final Drawable getIcon() {
        return context.getDrawable(R.drawable.ic_baseline_attach_file);
    }

    /**
     * Held for the object's lifetime, and every getter reads resources through it.
     */
    public final Context context;

    public ProfileProvider$File(Context context) {
        this.context = context;
    }
}
