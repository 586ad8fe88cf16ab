/*
 * Concrete binding for the change-password layout with no variables. It maps the old, new and
 * confirm password inputs to slots 1 to 3 and keeps the same dirty-flag bookkeeping as the auth
 * binding. Here executeBindings only clears the flag, and setVariable rejects every id.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;


import com.github.metacubex.clash.alpha.R;

public final class DesignChangePasswordBindingImpl extends DesignChangePasswordBinding {
    public long mDirtyFlags;
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0L;
        }
    }

    public final boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    public final void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    
    static {
        // Any mapBindings call that uses this table puts these three inputs at indices 1 to 3.
        DesignChangePasswordBindingImpl.sViewsWithIds.put(R.id.edit_old_password, 1);
        DesignChangePasswordBindingImpl.sViewsWithIds.put(R.id.edit_new_password, 2);
        DesignChangePasswordBindingImpl.sViewsWithIds.put(R.id.edit_new_password_confirm, 3);
    }

    /**
     * Forwards its arguments unchanged to DesignChangePasswordBinding.
     */
    public DesignChangePasswordBindingImpl(Object object, View view, int n) {
        super(object, view, n);
    }
}
