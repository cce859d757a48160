/*
 * Exception carrying a string code alongside its message and optional cause.
 */
package com.mivadex.app

class StorageBackendException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
