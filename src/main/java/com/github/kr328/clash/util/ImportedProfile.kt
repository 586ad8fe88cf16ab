/*
 * True only when a profile with this UUID exists and is marked imported.
 */
package com.github.kr328.clash.util

import java.util.UUID

internal suspend fun importedProfile(uuid: UUID): Boolean =
    withProfile { queryByUUID(uuid)?.imported == true }
