/*
 * Runs deleteAccountProfileAction inside withProfile and passes the context and the raw UUID
 * string through unchanged.
 */
package com.github.kr328.clash.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteAccountProfileScope(
    context: Context,
    uuidStr: String?,
) {
    withProfile { deleteAccountProfileAction(context, uuidStr) }
}
