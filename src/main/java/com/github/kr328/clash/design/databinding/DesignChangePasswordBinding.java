/*
 * Base binding for the change-password layout: inflate creates the view tree, attaches it when
 * asked, and wraps it in the concrete implementation.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DesignChangePasswordBinding extends ViewDataBinding {
  public DesignChangePasswordBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /** Inflates design_change_password; its fields are found on the root by id. */
  public static DesignChangePasswordBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
    View view = inflater.inflate(com.github.metacubex.clash.alpha.R.layout.design_change_password, root, false);
    // Inflating with false and then adding by hand keeps view as the layout itself rather than the
    // parent; a null root just skips attaching.
    if (attachToRoot && root != null) root.addView(view);
    return new DesignChangePasswordBindingImpl(null, view, 0);
  }
}
