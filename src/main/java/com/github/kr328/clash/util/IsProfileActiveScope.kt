/*
 * Returns withProfile's result for a block that calls isProfileActive on uuid.
 */
package com.github.kr328.clash.util

import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal suspend fun CoroutineScope.isProfileActiveScope(uuid: UUID): Boolean {
    return withProfile { isProfileActive(uuid) }
}
