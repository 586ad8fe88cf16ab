/*
 * Holds the shop screen's views and builds them from design_shop. inflate creates the tree and
 * attaches it only when asked and a root exists. It then gathers the views into a ten-slot array
 * with DesignShopBindingImpl's table and passes them to that subclass for storage here. The fields
 * cover the bar, header actions, a progress indicator, an error box with its text and retry
 * button, and a scroll view with its container.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DesignShopBinding extends ViewDataBinding {
    @NonNull
    public final com.github.kr328.clash.design.view.ActivityBarLayout activityBarLayout;
    @NonNull
    public final android.widget.Button btnRetry;
    @NonNull
    public final android.widget.LinearLayout contentContainer;
    @NonNull
    public final androidx.core.widget.NestedScrollView contentScroll;
    @NonNull
    public final android.widget.LinearLayout errorBox;
    @NonNull
    public final android.widget.LinearLayout headerActions;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final android.widget.TextView textError;
    public DesignShopBinding(DataBindingComponent _bindingComponent, View _root
        , com.github.kr328.clash.design.view.ActivityBarLayout activityBarLayout
        , android.widget.Button btnRetry
        , android.widget.LinearLayout contentContainer
        , androidx.core.widget.NestedScrollView contentScroll
        , android.widget.LinearLayout errorBox
        , android.widget.LinearLayout headerActions
        , android.widget.ProgressBar progressBar
        , android.widget.TextView textError
    ) {
        // The local field count is zero because the binding observes no data.
        super(_bindingComponent, _root, 0);
        this.activityBarLayout = activityBarLayout;
        this.btnRetry = btnRetry;
        this.contentContainer = contentContainer;
        this.contentScroll = contentScroll;
        this.errorBox = errorBox;
        this.headerActions = headerActions;
        this.progressBar = progressBar;
        this.textError = textError;
    }

    /** Inflates design_shop and binds its views by id (slots as in DesignShopBindingImpl). */
    public static DesignShopBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // The view is inflated unattached so root only lends layout params. Attachment is a
        // separate step below.
        View view = inflater.inflate(com.github.metacubex.clash.alpha.R.layout.design_shop, root, false);
        // A null root with attachToRoot true simply skips attaching instead of calling addView.
        if (attachToRoot && root != null) root.addView(view);
        // The ten entries cover indices 0 to 9. The table fills slots 2 to 9, so indices 0 and 1
        // are not read here.
        Object[] views = mapBindings(null, view, 10, null, DesignShopBindingImpl.sViewsWithIds);
        // For example, btnRetry takes views[7] because btn_retry maps to 7. contentContainer takes
        // 9 and contentScroll takes 8, the reverse of their parameter order, so these indices must
        // track the table and not the parameter list.
        return new DesignShopBindingImpl(null, view
            , (com.github.kr328.clash.design.view.ActivityBarLayout) views[2]
            , (android.widget.Button) views[7]
            , (android.widget.LinearLayout) views[9]
            , (androidx.core.widget.NestedScrollView) views[8]
            , (android.widget.LinearLayout) views[5]
            , (android.widget.LinearLayout) views[3]
            , (android.widget.ProgressBar) views[4]
            , (android.widget.TextView) views[6]
            );
    }
}
