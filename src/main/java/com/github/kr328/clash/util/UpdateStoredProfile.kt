/*
 * Runs the profile manager's update for the given stored UUID inside withProfile.
 */
package com.github.kr328.clash.util

import java.util.UUID

internal suspend fun updateStoredProfile(storedUuid: UUID) = withProfile { update(storedUuid) }
