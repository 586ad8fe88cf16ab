/*
 * Patches an existing profile's name and subscribe URL, always using
 * AccountProfileHelper.AUTO_UPDATE_INTERVAL as interval.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.service.remote.IProfileManager

import java.util.UUID

internal suspend fun IProfileManager.patchSubscribeProfile(uuid: UUID, profileName: String, subUrl: String) =
    patch(uuid, profileName, subUrl, AccountProfileHelper.AUTO_UPDATE_INTERVAL)
