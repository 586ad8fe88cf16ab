/*
 * Looks up the profile by UUID, so a missing or non-imported profile yields false.
 */
package com.github.kr328.clash.util

import java.util.UUID

internal suspend fun profileImported(uuid: UUID): Boolean =
    withProfile { queryByUUID(uuid)?.imported == true }
