/*
 * True only if a profile with this UUID exists and is active; a missing profile gives false.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.service.remote.IProfileManager
import java.util.UUID

internal suspend fun IProfileManager.isProfileActive(uuid: UUID): Boolean {
    return queryByUUID(uuid)?.active == true
}
