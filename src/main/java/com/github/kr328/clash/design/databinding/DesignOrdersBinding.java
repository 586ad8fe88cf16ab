/*
 * Holds the orders screen's views (bar, progress indicator, order list and two message texts) and
 * builds them from design_orders. inflate creates the tree and attaches it only on request. It
 * then gathers the views into a six-slot array with DesignOrdersBindingImpl's table and passes
 * them to that subclass, which stores them here.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DesignOrdersBinding extends ViewDataBinding {
    @NonNull
    public final com.github.kr328.clash.design.view.ActivityBarLayout activityBarLayout;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerOrders;
    @NonNull
    public final android.widget.TextView textEmpty;
    @NonNull
    public final android.widget.TextView textError;
    public DesignOrdersBinding(DataBindingComponent _bindingComponent, View _root
        , com.github.kr328.clash.design.view.ActivityBarLayout activityBarLayout
        , android.widget.ProgressBar progressBar
        , androidx.recyclerview.widget.RecyclerView recyclerOrders
        , android.widget.TextView textEmpty
        , android.widget.TextView textError
    ) {
        // Zero local fields, because the binding observes no data.
        super(_bindingComponent, _root, 0);
        this.activityBarLayout = activityBarLayout;
        this.progressBar = progressBar;
        this.recyclerOrders = recyclerOrders;
        this.textEmpty = textEmpty;
        this.textError = textError;
    }

    /** Inflates design_orders; the bar comes in by its binding_1 tag, the rest by the Impl's id slots. */
    public static DesignOrdersBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Inflating unattached lets root supply the layout params while the caller decides
        // separately whether to attach.
        View view = inflater.inflate(com.github.metacubex.clash.alpha.R.layout.design_orders, root, false);
        if (attachToRoot) root.addView(view);
        // The six entries cover indices 0 to 5. The id table fills slots 2 to 5, so slot 1 is the
        // only one outside it.
        Object[] v = mapBindings(null, view, 6, null, DesignOrdersBindingImpl.sViewsWithIds);
        // For example, recyclerOrders is v[5] because recycler_orders maps to 5, while textEmpty
        // and textError take 3 and 4, and the bar takes 1.
        return new DesignOrdersBindingImpl(null, view, (com.github.kr328.clash.design.view.ActivityBarLayout) v[1], (android.widget.ProgressBar) v[2], (androidx.recyclerview.widget.RecyclerView) v[5], (android.widget.TextView) v[3], (android.widget.TextView) v[4]);
    }
}
