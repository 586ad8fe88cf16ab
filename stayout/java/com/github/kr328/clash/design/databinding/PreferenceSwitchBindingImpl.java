/*
 * Binds a switch preference row with icon, title, summary and switch views. No variables or
 * observed fields exist, so a bind pass only clears the dirty bit that invalidateAll sets.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.alpha.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class PreferenceSwitchBindingImpl extends PreferenceSwitchBinding  {

    /**
     * Maps the icon, title, summary and switch ids to slots 1 to 4.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.title_view, 2);
        sViewsWithIds.put(R.id.summary_view, 3);
        sViewsWithIds.put(R.id.switch_view, 4);
    }

    public PreferenceSwitchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            View iconView, TextView summaryView, SwitchMaterial switchView, TextView titleView) {
        // The argument order differs from the slot order, since summary comes before the switch
        // and title here.
        super(bindingComponent, root, iconView, summaryView, switchView, titleView);
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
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
        // Nothing is observed, so no field change requests a rebind.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public final void executeBindings() {
        // Clears the flag without touching any view.
        synchronized(this) {
                mDirtyFlags = 0;
        }
    }
    /**
     * Bit 0 only, read and written while synchronized on this.
     */
    public long mDirtyFlags;
}
