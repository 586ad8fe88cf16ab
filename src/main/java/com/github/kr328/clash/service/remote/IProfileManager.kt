/*
 * Suspending profile store keyed by UUID: create returns the key that patch, commit, update,
 * queryByUUID and delete take, commit's Int callback may be null, and both single-profile queries
 * may return null.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.service.model.Profile
import java.util.UUID

/** The app's profile store, handed out by withProfile. */
interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String, source: String): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID, callback: ((Int) -> Unit)?)
    suspend fun update(uuid: UUID)
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun queryAll(): List<Profile>
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
    suspend fun delete(uuid: UUID)
}
