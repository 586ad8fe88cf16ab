package com.github.kr328.clash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignShopBinding

/** The shop screen's views: the inflated design_shop layout. */
class ShopDesign(context: Context) : BaseActivity.Design {
    /**
     * The layout is inflated without a parent, so whoever attaches root supplies its layout
     * params.
     */
    val binding: DesignShopBinding = DesignShopBinding.inflate(LayoutInflater.from(context), null, false)

    override val root: View
        get() = binding.root
}
