/*
 * Concrete shop-screen binding. It supplies the id table read by DesignShopBinding.inflate and
 * forwards the eight views to the parent. Because it declares no variables and observes nothing,
 * its rebind cycle only sets a dirty flag in invalidateAll and clears it in executeBindings.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;

import com.github.kr328.clash.design.view.ActivityBarLayout;

public final class DesignShopBindingImpl extends DesignShopBinding  {

    /**
     * Slots run 2 to 9 in the order the ids are put. Slot 1 has no entry, which is why inflate
     * never reads index 1.
     */
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.activity_bar_layout, 2);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.header_actions, 3);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.progress_bar, 4);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.error_box, 5);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_error, 6);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_retry, 7);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.content_scroll, 8);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.content_container, 9);
    }

    /**
     * Three LinearLayouts (contentContainer, errorBox, headerActions) share a type, so their order
     * must match the parent's exactly. A swap would compile but bind the wrong box.
     */
    public DesignShopBindingImpl(DataBindingComponent bindingComponent, View root
        , ActivityBarLayout activityBarLayout
        , Button btnRetry
        , LinearLayout contentContainer
        , NestedScrollView contentScroll
        , LinearLayout errorBox
        , LinearLayout headerActions
        , ProgressBar progressBar
        , TextView textError
    ) {
        super(bindingComponent, root
            , activityBarLayout
            , btnRetry
            , contentContainer
            , contentScroll
            , errorBox
            , headerActions
            , progressBar
            , textError
            );
    }

    /**
     * Bit 0 is set under the lock, then requestRebind schedules executeBindings.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * True only while the flag is non-zero, which is between invalidateAll and the next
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
     * Nothing is observed, so no field change is ever treated as requiring a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Every variable id is refused, because none are declared.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * The rebind only resets the flag. No view is written.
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
