/*
 * Records a finished write: the URI, byte count, volume and relative path, plus
 * requiresFinalization and primary, which defaults to true.
 */
package com.mivadex.app

internal data class StoredPublication(
    val uri: String,
    val bytesWritten: Long,
    val displayName: String,
    val volumeName: String,
    val relativePath: String,
    val requiresFinalization: Boolean,
    val volumeLabel: String = "",
    val primary: Boolean = true,
)
