/*
 * Concrete binding for design_auth that declares no variables and no binding expressions, so its
 * work is bookkeeping. Its static sViewsWithIds table maps each layout view id to the array slot
 * that DesignAuthBinding.inflate reads, and the static block fills it when the class first loads.
 * mDirtyFlags, guarded by the instance lock, records whether a rebind is pending. invalidateAll
 * sets it and requests a rebind, and executeBindings clears it without applying anything.
 * setVariable and onFieldChange report every id as unhandled.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.alpha.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DesignAuthBindingImpl extends DesignAuthBinding {
    /**
     * 0 means nothing is pending, and 1 means invalidateAll ran since the last executeBindings.
     * Every read and write holds the instance lock.
     */
    public long mDirtyFlags;
    /**
     * Its initializer runs before the static block below, since static initialization follows
     * textual order, so the table exists before the puts.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final void executeBindings() {
        synchronized(this) {
            // No expressions are bound, so clearing the flag is the whole rebind.
            this.mDirtyFlags = 0L;
        }
    }

    public final boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    public final void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }

        // Called outside the lock. It schedules a later executeBindings, which clears the flag set
        // above.
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // False tells the framework that no observable change needs a rebind.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // False reports the variable id as unknown, since the layout declares no variables.
        return false;
    }

    
    static {
        // Slots run from 1 to 32, one per id. Slot 1 has no field in DesignAuthBinding, and each
        // number must match the index inflate casts for that view.
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.activity_bar_layout, 1);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.text_title, 2);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_close, 3);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.tab_group, 4);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_tab_login, 5);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_tab_register, 6);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.form_login, 7);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_login_email, 8);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_login_password, 9);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_login, 10);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_forgot_password, 11);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.form_register, 12);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_reg_email, 13);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.row_reg_code, 14);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_reg_code, 15);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_send_code, 16);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_reg_password, 17);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_reg_password_confirm, 18);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_register, 19);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.form_forgot, 20);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.forgot_inputs, 21);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_forgot_email, 22);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_forgot_code, 23);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_forgot_send, 24);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_forgot_new, 25);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.edit_forgot_confirm, 26);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_forgot_reset, 27);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_forgot_back, 28);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.forgot_success, 29);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_forgot_success_back, 30);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.divider_or, 31);
        DesignAuthBindingImpl.sViewsWithIds.put(R.id.btn_anonymous, 32);
    }

    /**
     * Forwards every view unchanged to DesignAuthBinding.
     */
    public DesignAuthBindingImpl(DataBindingComponent dataBindingComponent, View rootView, LinearLayout btnAnonymous, ImageView btnClose, TextView btnForgotBack, TextView btnForgotPassword, TextView btnForgotReset, MaterialButton btnForgotSend, TextView btnForgotSuccessBack, TextView btnLogin, TextView btnRegister, MaterialButton btnSendCode, TextView btnTabLogin, TextView btnTabRegister, LinearLayout dividerOr, TextInputEditText editForgotCode, TextInputEditText editForgotConfirm, TextInputEditText editForgotEmail, TextInputEditText editForgotNew, TextInputEditText editLoginEmail, TextInputEditText editLoginPassword, TextInputEditText editRegCode, TextInputEditText editRegEmail, TextInputEditText editRegPassword, TextInputEditText editRegPasswordConfirm, LinearLayout forgotInputs, LinearLayout forgotSuccess, LinearLayout formForgot, LinearLayout formLogin, LinearLayout formRegister, LinearLayout rowRegCode, LinearLayout tabGroup, TextView textTitle) {
        super(dataBindingComponent, rootView, btnAnonymous, btnClose, btnForgotBack, btnForgotPassword, btnForgotReset, btnForgotSend, btnForgotSuccessBack, btnLogin, btnRegister, btnSendCode, btnTabLogin, btnTabRegister, dividerOr, editForgotCode, editForgotConfirm, editForgotEmail, editForgotNew, editLoginEmail, editLoginPassword, editRegCode, editRegEmail, editRegPassword, editRegPasswordConfirm, forgotInputs, forgotSuccess, formForgot, formLogin, formRegister, rowRegCode, tabGroup, textTitle);
    }
}
