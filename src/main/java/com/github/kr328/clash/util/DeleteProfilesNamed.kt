/*
 * Tries to delete each profile named profileName; a failed delete is caught and the loop goes on.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.service.remote.IProfileManager

internal suspend fun IProfileManager.deleteProfilesNamed(profileName: String) {
    val targets = queryAll().filter { it.name == profileName }
    for (p in targets) {
        runCatching { delete(p.uuid) }
    }
}
