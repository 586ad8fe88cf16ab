/*
 * Concrete shop item binding whose table maps three view ids (name, transfer and price texts) to
 * slots 1 to 3. Unlike the other bindings, it stores no view fields and passes the caller's local
 * field count straight to the parent. Its rebind cycle is a dirty flag that invalidateAll sets and
 * executeBindings clears.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;


public final class DesignShopItemBindingImpl extends DesignShopItemBinding  {

    /**
     * Maps the three text ids to slots 1 to 3, in the order they are put.
     */
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_name, 1);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_transfer, 2);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_price, 3);
    }

    /**
     * The constructor stores no views. It only forwards the component, the root and the field
     * count it is given.
     */
    public DesignShopItemBindingImpl(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    /**
     * Sets bit 0 under the lock, then asks for a rebind.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Reports a pending rebind while the flag is non-zero.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for every change, so field changes never cause a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Refuses every variable id by returning false.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * Clears the flag, which is the whole rebind.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags;
}
