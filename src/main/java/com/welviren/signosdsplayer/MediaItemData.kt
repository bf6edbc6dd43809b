/*
 * Holds one media entry; CacheManager names and verifies cached files by its hash, else path.
 */
package com.welviren.signosdsplayer

data class MediaItemData(
    val path: String,
    val type: String,
    val duration: Int,
    val hash: String?,
    val zone: Int,
    val sizeBytes: Long
)
