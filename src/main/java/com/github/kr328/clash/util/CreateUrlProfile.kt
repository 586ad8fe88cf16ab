/*
 * Creates a new URL-type profile from a display name and subscribe URL, returning its UUID.
 */
package com.github.kr328.clash.util

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

import java.util.UUID

internal suspend fun IProfileManager.createUrlProfile(profileName: String, subUrl: String): UUID =
    create(Profile.Type.Url, profileName, subUrl)
