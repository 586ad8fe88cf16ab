/*
 * Exposes the eight views of one order row as public fields and builds them from the
 * design_order_item layout. inflate creates the view tree and attaches it only if asked. It then
 * collects the views into an array using the id-to-slot table in DesignOrderItemBindingImpl and
 * hands them to that subclass, whose constructor stores them here through super. No data variables
 * are declared, so the fields are the only link between the binding and its views.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DesignOrderItemBinding extends ViewDataBinding {
    @NonNull
    public final com.google.android.material.button.MaterialButton btnCancelOrder;
    @NonNull
    public final com.google.android.material.button.MaterialButton btnPayNow;
    @NonNull
    public final android.widget.LinearLayout layoutActions;
    @NonNull
    public final android.view.View statusStrip;
    @NonNull
    public final android.widget.TextView textAmount;
    @NonNull
    public final android.widget.TextView textDate;
    @NonNull
    public final android.widget.TextView textPlan;
    @NonNull
    public final android.widget.TextView textStatus;
    public DesignOrderItemBinding(DataBindingComponent _bindingComponent, View _root
        , com.google.android.material.button.MaterialButton btnCancelOrder
        , com.google.android.material.button.MaterialButton btnPayNow
        , android.widget.LinearLayout layoutActions
        , android.view.View statusStrip
        , android.widget.TextView textAmount
        , android.widget.TextView textDate
        , android.widget.TextView textPlan
        , android.widget.TextView textStatus
    ) {
        // A local field count of zero means the binding observes nothing, which matches the
        // subclass's onFieldChange always returning false.
        super(_bindingComponent, _root, 0);
        this.btnCancelOrder = btnCancelOrder;
        this.btnPayNow = btnPayNow;
        this.layoutActions = layoutActions;
        this.statusStrip = statusStrip;
        this.textAmount = textAmount;
        this.textDate = textDate;
        this.textPlan = textPlan;
        this.textStatus = textStatus;
    }

    /** Inflates design_order_item and picks its views by the Impl's id slots. */
    public static DesignOrderItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // The view is always inflated with attachToRoot false, so root only supplies layout params
        // and the new view comes back on its own. Attaching happens on the next line, and only
        // when the caller asks for it.
        View view = inflater.inflate(com.github.metacubex.clash.alpha.R.layout.design_order_item, root, false);
        if (attachToRoot) root.addView(view);
        // The array has 9 entries, indices 0 to 8, because the highest slot is btn_pay_now at 8.
        // Each view whose id is in the table lands at that id's slot.
        Object[] v = mapBindings(null, view, 9, null, DesignOrderItemBindingImpl.sViewsWithIds);
        // Views are cast by slot, not by position, because the constructor takes them in name
        // order while the slots follow the table. For example, btnCancelOrder is v[7] because
        // btn_cancel_order maps to 7, and statusStrip is v[1]. Any change to the table must be
        // matched here.
        return new DesignOrderItemBindingImpl(null, view, (com.google.android.material.button.MaterialButton) v[7], (com.google.android.material.button.MaterialButton) v[8], (android.widget.LinearLayout) v[6], (View) v[1], (android.widget.TextView) v[3], (android.widget.TextView) v[4], (android.widget.TextView) v[2], (android.widget.TextView) v[5]);
    }
}
