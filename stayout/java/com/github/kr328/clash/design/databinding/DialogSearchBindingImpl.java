/*
 * Binds the search dialog layout by mapping the close button, keyword field and list views by id,
 * and pads the root layout by the insets of the bound surface. Changes to the surface or its
 * insets set dirty bits under the object lock. executeBindings takes and clears those bits, reads
 * the insets, and applies them as start, top, end and bottom padding. invalidateAll schedules a
 * full rebind.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.AppRecyclerView;
import com.github.metacubex.clash.alpha.R;

public final class DialogSearchBindingImpl extends DialogSearchBinding {

    /**
     * Maps view ids to slots in the bindings array: the close view to 1, the keyword field to 2
     * and the main list to 3, while slot 0 holds the tagged root layout.
     */
    public static final SparseIntArray sViewsWithIds;

    /**
     * Bit 0 marks a surface change, bit 1 an insets change and bit 2 a full invalidation; it is
     * read and written only while synchronized on this.
     */
    public long mDirtyFlags;
    public final LinearLayout mboundView0;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.close_view, 1);
        sViewsWithIds.put(R.id.keyword_view, 2);
        sViewsWithIds.put(R.id.main_list, 3);
    }

    public DialogSearchBindingImpl(@NonNull final View root) {
        this(root, ViewDataBinding.mapBindings(root, 4, null, sViewsWithIds));
    }
    private DialogSearchBindingImpl(@NonNull final View root, final Object[] bindings) {
        // The casts depend on the slot order in sViewsWithIds, so moving an id to another slot
        // fails with a ClassCastException.
        super(null, root, (ImageView) bindings[1], (AppCompatEditText) bindings[2], (AppRecyclerView) bindings[3]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.setRootTag(root);
        // Replaces the -1 set above with bit 2 alone and requests the first bind, so the padding
        // is applied (all zero) even before a surface is set.
        this.invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the observed surface; any other id returns false, so no rebind
                // follows.
                return onChangeSurface((Surface) object, fieldId);
        }
        return false;
    }
    // fieldId 0 marks a change of the whole surface, 14 a change of its insets
    private boolean onChangeSurface(final Surface Surface, final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and clearing under the lock means a change that arrives during binding
            // sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int javaLangIntegerSurfaceInsetsStart = 0;
        int javaLangIntegerSurfaceInsetsEnd = 0;
        int javaLangIntegerSurfaceInsetsBottom = 0;
        int javaLangIntegerSurfaceInsetsTop = 0;
        Surface Surface = mSurface;
        Insets SurfaceInsets = null;

        if ((dirtyFlags & 0x7L) != 0) {

                if (Surface != null) {
                    // read Surface.insets
                    SurfaceInsets = Surface.insets;
                }

                // With no surface or no insets, all four values stay 0 and the padding resets to
                // zero; insets of start 16, top 48, end 16 and bottom 0 give exactly that padding
                // on the root layout.
                if (SurfaceInsets != null) {
                    // read Surface.insets.start
                    javaLangIntegerSurfaceInsetsStart = SurfaceInsets.start;
                    // read Surface.insets.end
                    javaLangIntegerSurfaceInsetsEnd = SurfaceInsets.end;
                    // read Surface.insets.bottom
                    javaLangIntegerSurfaceInsetsBottom = SurfaceInsets.bottom;
                    // read Surface.insets.top
                    javaLangIntegerSurfaceInsetsTop = SurfaceInsets.top;
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            ViewBindingAdapter.setPaddingStart(this.mboundView0, javaLangIntegerSurfaceInsetsStart);
            ViewBindingAdapter.setPaddingTop(this.mboundView0, javaLangIntegerSurfaceInsetsTop);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, javaLangIntegerSurfaceInsetsEnd);
            ViewBindingAdapter.setPaddingBottom(this.mboundView0, javaLangIntegerSurfaceInsetsBottom);
        }
    }
}
