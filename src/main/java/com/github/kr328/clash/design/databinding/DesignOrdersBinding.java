package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of the orders screen, with the list plus progress, empty and error text. All of
 * them are non-null.
 */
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
        // Passes zero local fields, so there is nothing to observe.
        super(_bindingComponent, _root, 0);
        this.activityBarLayout = activityBarLayout;
        this.progressBar = progressBar;
        this.recyclerOrders = recyclerOrders;
        this.textEmpty = textEmpty;
        this.textError = textError;
    }
}
