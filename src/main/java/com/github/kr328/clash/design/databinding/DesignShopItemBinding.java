/*
 * Base for the shop item binding. It takes the binding component as a plain Object and the local
 * field count from its caller, and passes both, along with the root view, to ViewDataBinding.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DesignShopItemBinding extends ViewDataBinding {
    public DesignShopItemBinding(Object _bindingComponent, View _root, int _localFieldCount
) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
