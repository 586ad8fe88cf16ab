package com.github.kr328.clash.util

import java.util.UUID

/**
 * Looks up the stored profile by [storedUuid] in the profile manager.
 */
internal suspend fun queryExistingProfile(storedUuid: UUID) = withProfile { queryByUUID(storedUuid) }
