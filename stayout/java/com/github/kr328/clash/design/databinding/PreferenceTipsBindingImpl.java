/*
 * Binds the preference tips row, a single text view with no variables or observed fields, so
 * binding only clears the dirty bit that invalidateAll sets.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.alpha.R;

public final class PreferenceTipsBindingImpl extends PreferenceTipsBinding  {

    /**
     * Maps the tips id to slot 1.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tips, 1);
    }

    public PreferenceTipsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            TextView tips) {
        super(bindingComponent, root, tips);
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        // Schedules a bind pass, and hasPendingBindings stays true until that pass clears the
        // flag.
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
        // With no observed fields, this always declines a rebind.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
                mDirtyFlags = 0;
        }
    }
    /**
     * Bit 0 only, guarded by the lock on this.
     */
    public long mDirtyFlags;
}
