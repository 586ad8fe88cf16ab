package com.github.kr328.clash.common

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** App-wide scope and application, set once by the application at start. */
object Global : CoroutineScope by MainScope() {
    /**
     * Reading application before init throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
