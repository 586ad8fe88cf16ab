package com.github.kr328.clash.util

internal suspend fun kotlinx.coroutines.CoroutineScope.deleteProfilesNamedScope(profileName: String) {
    // Deletion runs on the IProfileManager supplied by withProfile.
    withProfile { deleteProfilesNamed(profileName) }
}
