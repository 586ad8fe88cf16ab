package com.github.kr328.clash

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: holds the screen's design and shows its root view. */
abstract class BaseActivity<D : BaseActivity.Design> : AppCompatActivity() {
    /** A screen's views, reached through its root. */
    interface Design {
        val root: View
    }

    lateinit var design: D

    fun setContentDesign(design: D) {
        this.design = design
        setContentView(design.root)
    }
}
