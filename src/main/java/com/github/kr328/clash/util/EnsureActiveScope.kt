package com.github.kr328.clash.util

internal suspend fun kotlinx.coroutines.CoroutineScope.ensureActiveScope(uuid: java.util.UUID) {
    // Activation runs on the IProfileManager supplied by withProfile.
    withProfile { activateProfileByUuid(uuid) }
}
