/*
 * Holds direct references to the views of the design_auth layout, which combines the login,
 * register and forgot-password forms with their tabs, inputs and buttons. The constructor only
 * stores views it is given. inflate inflates the layout, lets mapBindings collect its views into
 * an array indexed by the slots in DesignAuthBindingImpl.sViewsWithIds, and passes chosen slots to
 * the DesignAuthBindingImpl constructor. Constructor parameters run alphabetically while the slots
 * follow the layout table. Each cast in inflate must therefore name the slot that table gives the
 * matching id.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.metacubex.clash.alpha.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public abstract class DesignAuthBinding extends ViewDataBinding {
    public final LinearLayout btnAnonymous;
    public final ImageView btnClose;
    public final TextView btnForgotBack;
    public final TextView btnForgotPassword;
    public final TextView btnForgotReset;
    public final MaterialButton btnForgotSend;
    public final TextView btnForgotSuccessBack;
    public final TextView btnLogin;
    public final TextView btnRegister;
    public final MaterialButton btnSendCode;
    public final TextView btnTabLogin;
    public final TextView btnTabRegister;
    public final LinearLayout dividerOr;
    public final TextInputEditText editForgotCode;
    public final TextInputEditText editForgotConfirm;
    public final TextInputEditText editForgotEmail;
    public final TextInputEditText editForgotNew;
    public final TextInputEditText editLoginEmail;
    public final TextInputEditText editLoginPassword;
    public final TextInputEditText editRegCode;
    public final TextInputEditText editRegEmail;
    public final TextInputEditText editRegPassword;
    public final TextInputEditText editRegPasswordConfirm;
    public final LinearLayout forgotInputs;
    public final LinearLayout forgotSuccess;
    public final LinearLayout formForgot;
    public final LinearLayout formLogin;
    public final LinearLayout formRegister;
    public final LinearLayout rowRegCode;
    public final LinearLayout tabGroup;
    public final TextView textTitle;

    /**
     * Receives views already found in the inflated tree and stores them unchanged. It does no
     * lookup of its own, so the caller decides which view lands in which field.
     */
    public DesignAuthBinding(DataBindingComponent dataBindingComponent, View rootView, LinearLayout btnAnonymous, ImageView btnClose, TextView btnForgotBack, TextView btnForgotPassword, TextView btnForgotReset, MaterialButton btnForgotSend, TextView btnForgotSuccessBack, TextView btnLogin, TextView btnRegister, MaterialButton btnSendCode, TextView btnTabLogin, TextView btnTabRegister, LinearLayout dividerOr, TextInputEditText editForgotCode, TextInputEditText editForgotConfirm, TextInputEditText editForgotEmail, TextInputEditText editForgotNew, TextInputEditText editLoginEmail, TextInputEditText editLoginPassword, TextInputEditText editRegCode, TextInputEditText editRegEmail, TextInputEditText editRegPassword, TextInputEditText editRegPasswordConfirm, LinearLayout forgotInputs, LinearLayout forgotSuccess, LinearLayout formForgot, LinearLayout formLogin, LinearLayout formRegister, LinearLayout rowRegCode, LinearLayout tabGroup, TextView textTitle) {
        // Zero observable fields, so the binding registers nothing to watch.
        super(dataBindingComponent, rootView, 0);
        this.btnAnonymous = btnAnonymous;
        this.btnClose = btnClose;
        this.btnForgotBack = btnForgotBack;
        this.btnForgotPassword = btnForgotPassword;
        this.btnForgotReset = btnForgotReset;
        this.btnForgotSend = btnForgotSend;
        this.btnForgotSuccessBack = btnForgotSuccessBack;
        this.btnLogin = btnLogin;
        this.btnRegister = btnRegister;
        this.btnSendCode = btnSendCode;
        this.btnTabLogin = btnTabLogin;
        this.btnTabRegister = btnTabRegister;
        this.dividerOr = dividerOr;
        this.editForgotCode = editForgotCode;
        this.editForgotConfirm = editForgotConfirm;
        this.editForgotEmail = editForgotEmail;
        this.editForgotNew = editForgotNew;
        this.editLoginEmail = editLoginEmail;
        this.editLoginPassword = editLoginPassword;
        this.editRegCode = editRegCode;
        this.editRegEmail = editRegEmail;
        this.editRegPassword = editRegPassword;
        this.editRegPasswordConfirm = editRegPasswordConfirm;
        this.forgotInputs = forgotInputs;
        this.forgotSuccess = forgotSuccess;
        this.formForgot = formForgot;
        this.formLogin = formLogin;
        this.formRegister = formRegister;
        this.rowRegCode = rowRegCode;
        this.tabGroup = tabGroup;
        this.textTitle = textTitle;
    }

    /** Inflates design_auth and picks its views by the Impl's id slots. */
    public static DesignAuthBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflated unattached and then added by hand. With attachToRoot true, root must not be
        // null because addView is called on it.
        View view = inflater.inflate(R.layout.design_auth, root, false);
        if (attachToRoot) root.addView(view);
        // The 33 slots cover indices 0 to 32, and the id table fills 1 to 32.
        Object[] v = mapBindings(null, view, 33, null, DesignAuthBindingImpl.sViewsWithIds);
        // Slots come from the id table: v[32] is btn_anonymous for btnAnonymous, v[3] is btn_close
        // and v[2] is text_title. Slot 1, activity_bar_layout, has no field and is not passed.
        // Changing the table means updating these indices.
        return new DesignAuthBindingImpl(null, view, (LinearLayout) v[32], (ImageView) v[3], (TextView) v[28], (TextView) v[11], (TextView) v[27], (MaterialButton) v[24], (TextView) v[30], (TextView) v[10], (TextView) v[19], (MaterialButton) v[16], (TextView) v[5], (TextView) v[6], (LinearLayout) v[31], (TextInputEditText) v[23], (TextInputEditText) v[26], (TextInputEditText) v[22], (TextInputEditText) v[25], (TextInputEditText) v[8], (TextInputEditText) v[9], (TextInputEditText) v[15], (TextInputEditText) v[13], (TextInputEditText) v[17], (TextInputEditText) v[18], (LinearLayout) v[21], (LinearLayout) v[29], (LinearLayout) v[20], (LinearLayout) v[7], (LinearLayout) v[12], (LinearLayout) v[14], (LinearLayout) v[4], (TextView) v[2]);
    }
}
