/*
 * Binds a clickable preference row with icon, title and summary views. It holds no variables or
 * observed fields, so a bind pass only clears the single dirty bit that invalidateAll sets.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.alpha.R;

public final class PreferenceClickableBindingImpl extends PreferenceClickableBinding  {

    /**
     * Maps the icon, title and summary ids to slots 1 to 3.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.title_view, 2);
        sViewsWithIds.put(R.id.summary_view, 3);
    }

    public PreferenceClickableBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            View iconView, TextView summaryView, TextView titleView) {
        // The views arrive already resolved and are passed straight to the base class.
        super(bindingComponent, root, iconView, summaryView, titleView);
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        // The flag keeps hasPendingBindings reporting true until the next executeBindings clears
        // it.
        requestRebind();
    }
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
                mDirtyFlags = 0;
        }
    }
    /**
     * Bit 0 only, accessed while synchronized on this.
     */
    public long mDirtyFlags;
}
