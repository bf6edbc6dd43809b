/*
 * Groups an ordered list of media entries under an id with a split flag.
 */
package com.welviren.signosdsplayer

data class Playlist(
    val id: String,
    val split: Boolean,
    val media: List<MediaItemData>
)
