/*
 * Binds a preference category header with no variables or observed fields. On the first bind and
 * on any invalidated bind, it sets the text view's start padding from two dimension resources.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.metacubex.clash.alpha.R;

public final class PreferenceCategoryBindingImpl extends ViewDataBinding {

    @NonNull
    public final TextView textView;

    public PreferenceCategoryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            TextView textView) {
        // The 0 registers no observed fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0
        );
        this.textView = textView;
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
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected and nothing is stored.
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
                dirtyFlags = mDirtyFlags;
                mDirtyFlags = 0;
        }
        // Only invalidateAll sets bit 0, so the padding is computed on the first bind and again
        // after each full invalidation.
        if ((dirtyFlags & 0x1L) != 0) {
            // start padding leaves room for the header component plus a margin on each side
            float componentSize = this.textView.getResources().getDimension(R.dimen.item_header_component_size);
            // A 16px margin and a 24px component give 16 * 2 + 24 = 56px of start padding.
            ViewBindingAdapter.setPaddingStart(this.textView, this.textView.getResources().getDimension(R.dimen.item_header_margin) * 2.0F + componentSize);
        }
    }
    public long mDirtyFlags;
}
