/*
 * Holds the forgot-password screen's views and keeps track of whether a rebind is pending. The
 * static table gives each of fourteen view ids a slot number from 1 to 14, and those slots are the
 * array indices under which the layout's views are found. The constructor passes the thirteen
 * views it receives to the parent unchanged. No variables are declared, so the rebind cycle only
 * sets and clears one dirty flag: invalidateAll sets it, hasPendingBindings reads it, and
 * executeBindings clears it.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DesignForgotPasswordBindingImpl extends DesignForgotPasswordBinding  {

    /**
     * Maps each view id to its slot, in the order the ids are put. The table is static, so every
     * instance shares it, and it is filled once when the class loads.
     */
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.activity_bar_layout, 1);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.text_title, 2);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_close, 3);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.step_email, 4);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.edit_forgot_email, 5);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_send_code, 6);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.step_reset, 7);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.edit_verify_code, 8);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.edit_new_password, 9);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.edit_confirm_password, 10);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_reset, 11);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_resend_code, 12);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.step_success, 13);
        sViewsWithIds.put(com.github.metacubex.clash.alpha.R.id.btn_back_login, 14);
    }

    /**
     * Views arrive already looked up and go to the parent in the same name order. Several
     * parameters share a type: three MaterialButtons, four TextInputEditTexts and three
     * LinearLayouts. Swapping two of them would still compile but would bind the wrong view to a
     * field.
     */
    public DesignForgotPasswordBindingImpl(DataBindingComponent bindingComponent, View root
        , MaterialButton btnBackLogin
        , ImageView btnClose
        , MaterialButton btnResendCode
        , MaterialButton btnReset
        , MaterialButton btnSendCode
        , TextInputEditText editConfirmPassword
        , TextInputEditText editForgotEmail
        , TextInputEditText editNewPassword
        , TextInputEditText editVerifyCode
        , LinearLayout stepEmail
        , LinearLayout stepReset
        , LinearLayout stepSuccess
        , TextView textTitle
    ) {
        super(bindingComponent, root
            , btnBackLogin
            , btnClose
            , btnResendCode
            , btnReset
            , btnSendCode
            , editConfirmPassword
            , editForgotEmail
            , editNewPassword
            , editVerifyCode
            , stepEmail
            , stepReset
            , stepSuccess
            , textTitle
            );
    }

    /**
     * Sets bit 0 under the instance lock before asking for a rebind, so the rebind that runs sees
     * the flag already set.
     */
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Returns true from the moment invalidateAll sets the flag until executeBindings clears it
     * back to zero.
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
     * No observable field is bound, so no change is ever reported as needing a rebind.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No layout variables exist, so every id is refused by returning false.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /**
     * Writes nothing to the views. Its only work is to reset the flag, which makes
     * hasPendingBindings false again.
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
