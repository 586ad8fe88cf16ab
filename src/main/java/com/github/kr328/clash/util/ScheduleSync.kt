package com.github.kr328.clash.util

import android.content.Context

import kotlinx.coroutines.sync.withLock

/** Runs [AccountProfileHelper.syncInternal] on the application context while holding the sync mutex. */
internal suspend fun scheduleSync(context: Context, authData: String, triggerUpdate: Boolean) =
    AccountProfileHelper.syncMutex.withLock {
        // The application context is passed so the sync does not keep an activity or service
        // context alive while holding the lock.
        AccountProfileHelper.syncInternal(context.applicationContext, authData, triggerUpdate)
    }
