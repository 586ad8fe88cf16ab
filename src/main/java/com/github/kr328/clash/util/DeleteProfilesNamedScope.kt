/*
 * Passes profileName to deleteProfilesNamed, run inside a withProfile block.
 */
package com.github.kr328.clash.util

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteProfilesNamedScope(profileName: String) {
    withProfile { deleteProfilesNamed(profileName) }
}
