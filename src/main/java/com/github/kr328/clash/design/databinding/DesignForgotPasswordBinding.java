/*
 * Holds direct references to the views of the design_forgot_password layout, which splits the flow
 * into email, reset and success step panels with their inputs and buttons. inflate inflates the
 * layout, collects its views with mapBindings using DesignForgotPasswordBindingImpl.sViewsWithIds,
 * and hands chosen slots to the DesignForgotPasswordBindingImpl constructor. Each cast must
 * therefore match that table.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public abstract class DesignForgotPasswordBinding extends ViewDataBinding {
    public final MaterialButton btnBackLogin;
    public final ImageView btnClose;
    public final MaterialButton btnResendCode;
    public final MaterialButton btnReset;
    public final MaterialButton btnSendCode;
    public final TextInputEditText editConfirmPassword;
    public final TextInputEditText editForgotEmail;
    public final TextInputEditText editNewPassword;
    public final TextInputEditText editVerifyCode;
    public final LinearLayout stepEmail;
    public final LinearLayout stepReset;
    public final LinearLayout stepSuccess;
    public final TextView textTitle;

    public DesignForgotPasswordBinding(DataBindingComponent dataBindingComponent, View rootView, MaterialButton btnBackLogin, ImageView btnClose, MaterialButton btnResendCode, MaterialButton btnReset, MaterialButton btnSendCode, TextInputEditText editConfirmPassword, TextInputEditText editForgotEmail, TextInputEditText editNewPassword, TextInputEditText editVerifyCode, LinearLayout stepEmail, LinearLayout stepReset, LinearLayout stepSuccess, TextView textTitle) {
        // Zero observable fields, as in the auth binding. The constructor only stores the views.
        super(dataBindingComponent, rootView, 0);
        this.btnBackLogin = btnBackLogin;
        this.btnClose = btnClose;
        this.btnResendCode = btnResendCode;
        this.btnReset = btnReset;
        this.btnSendCode = btnSendCode;
        this.editConfirmPassword = editConfirmPassword;
        this.editForgotEmail = editForgotEmail;
        this.editNewPassword = editNewPassword;
        this.editVerifyCode = editVerifyCode;
        this.stepEmail = stepEmail;
        this.stepReset = stepReset;
        this.stepSuccess = stepSuccess;
        this.textTitle = textTitle;
    }

    /** Inflates design_forgot_password and picks its views by the Impl's id slots. */
    public static DesignForgotPasswordBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(com.github.metacubex.clash.alpha.R.layout.design_forgot_password, root, false);
        // With attachToRoot true, root must not be null, since the view is added to it by hand.
        if (attachToRoot) root.addView(view);
        // The 15 slots cover indices 0 to 14.
        Object[] v = mapBindings(null, view, 15, null, DesignForgotPasswordBindingImpl.sViewsWithIds);
        // Slots 2 to 14 are passed: for example, v[14] goes to btnBackLogin, v[5] to
        // editForgotEmail and v[2] to textTitle. Slots 0 and 1 are not passed.
        return new DesignForgotPasswordBindingImpl(null, view, (MaterialButton) v[14], (ImageView) v[3], (MaterialButton) v[12], (MaterialButton) v[11], (MaterialButton) v[6], (TextInputEditText) v[10], (TextInputEditText) v[5], (TextInputEditText) v[9], (TextInputEditText) v[8], (LinearLayout) v[4], (LinearLayout) v[7], (LinearLayout) v[13], (TextView) v[2]);
    }
}
