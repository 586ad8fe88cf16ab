/*
 * Fetches the currently active profile by running queryActive inside withProfile.
 */
package com.github.kr328.clash.util

internal suspend fun queryActiveProfile() = withProfile { queryActive() }
