/*
 * Concrete order-row binding. It supplies the id-to-slot table that DesignOrderItemBinding.inflate
 * reads and forwards the views it is given to the parent. With no variables and no observed
 * fields, its rebind cycle is a single dirty flag that invalidateAll sets and executeBindings
 * clears.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;

public final class DesignOrderItemBindingImpl extends DesignOrderItemBinding  {

    /**
     * Slots 1 to 8 are the indices that inflate casts from. This table and the casts there must
     * change together.
     */
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.status_strip, 1);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_plan, 2);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_amount, 3);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_date, 4);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_status, 5);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.layout_actions, 6);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_cancel_order, 7);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_pay_now, 8);
    }

    /**
     * Arguments must stay in the parent's order. The two MaterialButtons and four TextViews share
     * types, so a swap would compile and could, for instance, put the plan view into textAmount.
     */
    public DesignOrderItemBindingImpl(DataBindingComponent bindingComponent, View root
        , MaterialButton btnCancelOrder
        , MaterialButton btnPayNow
        , LinearLayout layoutActions
        , View statusStrip
        , TextView textAmount
        , TextView textDate
        , TextView textPlan
        , TextView textStatus
    ) {
        super(bindingComponent, root
            , btnCancelOrder
            , btnPayNow
            , layoutActions
            , statusStrip
            , textAmount
            , textDate
            , textPlan
            , textStatus
            );
    }

    /**
     * Bit 0 is set under the lock first, and then requestRebind schedules the rebind.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Pending means the flag is non-zero, which is true only between invalidateAll and
     * executeBindings.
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
     * With nothing observed, a field change never triggers a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Every variable id is refused, because the layout declares none.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * The rebind itself just clears the flag, since there are no bound expressions to evaluate.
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
