package com.github.kr328.clash.util

import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] on the profile manager that the application created, off the main thread. */
suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T = withContext(Dispatchers.IO) {
    (Global.application as MainApplication).profileManager.block()
}
