/*
 * Binds the text field dialog layout, which has no variables or observed fields, so its only state
 * is one dirty bit that invalidateAll sets and executeBindings clears without changing any view.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.alpha.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogTextFieldBindingImpl extends DialogTextFieldBinding  {

    /**
     * Maps the layout id and the field id to slots 1 and 2.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_layout, 1);
        sViewsWithIds.put(R.id.text_field, 2);
    }

    public DialogTextFieldBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            TextInputEditText textField, TextInputLayout textLayout) {
        super(bindingComponent, root, textField, textLayout);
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
        // With no observed fields, no change ever triggers a rebind.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected and nothing is stored.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
                mDirtyFlags = 0;
        }
    }
    /**
     * Bit 0 is the only flag, read and written while synchronized on this.
     */
    public long mDirtyFlags;
}
