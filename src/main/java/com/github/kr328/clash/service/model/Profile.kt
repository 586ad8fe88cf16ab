package com.github.kr328.clash.service.model

import java.util.UUID

/** A stored proxy profile; a Url profile's source is the subscription link it downloads. */
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val interval: Long,
    val imported: Boolean,
    val active: Boolean,
) {
    /**
     * Reordering these constants changes each one's ordinal.
     */
    enum class Type { File, Url, External }
}
