/*
 * Runs activateProfileByUuid inside withProfile, so only an imported, inactive profile changes.
 */
package com.github.kr328.clash.util

import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal suspend fun CoroutineScope.ensureActiveScope(uuid: UUID) {
    withProfile { activateProfileByUuid(uuid) }
}
