/*
 * Activates the profile found by this UUID only if it is imported and not yet active; otherwise
 * does nothing.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.activateProfileByUuid(uuid: UUID) {
    val p = queryByUUID(uuid) ?: return
    if (p.imported && !p.active) {
        setActive(p)
    }
}
