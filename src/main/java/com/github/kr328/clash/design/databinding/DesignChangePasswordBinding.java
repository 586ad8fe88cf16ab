package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract base for a data-binding class; adds no members of its own beyond ViewDataBinding.
 */
public abstract class DesignChangePasswordBinding extends ViewDataBinding {
  public DesignChangePasswordBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    // Arguments go unchanged to ViewDataBinding, which tracks _localFieldCount observable fields.
    super(_bindingComponent, _root, _localFieldCount);
  }
}
