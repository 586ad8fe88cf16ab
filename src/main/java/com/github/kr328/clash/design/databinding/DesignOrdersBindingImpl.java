/*
 * Concrete orders-screen binding. It supplies the id table used by DesignOrdersBinding.inflate and
 * forwards the five views to the parent. Nothing is bound, so rebinding only means setting a dirty
 * flag in invalidateAll and clearing it in executeBindings.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kr328.clash.design.view.ActivityBarLayout;

public final class DesignOrdersBindingImpl extends DesignOrdersBinding  {

    /**
     * The table starts at slot 2 and has no entry for slot 1, so the view cast from v[1] is not
     * located through this table.
     */
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.progress_bar, 2);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_empty, 3);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_error, 4);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.recycler_orders, 5);
    }

    /**
     * ProgressBar, RecyclerView and the two TextViews are passed in the parent's order. textEmpty
     * and textError share a type, so swapping them would compile unnoticed.
     */
    public DesignOrdersBindingImpl(DataBindingComponent bindingComponent, View root
        , ActivityBarLayout activityBarLayout
        , ProgressBar progressBar
        , RecyclerView recyclerOrders
        , TextView textEmpty
        , TextView textError
    ) {
        super(bindingComponent, root
            , activityBarLayout
            , progressBar
            , recyclerOrders
            , textEmpty
            , textError
            );
    }

    /**
     * Marks the binding dirty under the lock and then requests the rebind that clears the flag.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Stays true until executeBindings resets the flag to zero.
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
     * No observed fields, so a change never calls for a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No variables are declared, so every id is refused.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * Clearing the flag is the whole rebind, because there are no expressions to apply.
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
