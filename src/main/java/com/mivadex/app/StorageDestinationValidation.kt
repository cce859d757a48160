/*
 * Holds the result of checking a save destination: its name, optional capacity figures and volume
 * details.
 */
package com.mivadex.app

internal data class StorageDestinationValidation(
    val displayName: String,
    val freeBytes: Long?,
    val totalBytes: Long?,
    val capacityScope: String?,
    val removable: Boolean = false,
    val volumeName: String? = null,
    val workspacePath: String? = null,
)
