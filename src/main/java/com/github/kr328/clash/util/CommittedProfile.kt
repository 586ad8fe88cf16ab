/*
 * Commits the profile with this UUID, returning false if any exception escapes.
 */
package com.github.kr328.clash.util

import java.util.UUID

internal suspend fun committedProfile(uuid: UUID): Boolean {
    return runCatching {
        withProfile { commit(uuid, null) }
    }.isSuccess
}
