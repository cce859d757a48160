package com.mivadex.app

internal fun deleteContentAsset(
    isDocument: Boolean,
    deleteDocument: () -> Boolean,
    deleteContent: () -> Boolean,
): Boolean = if (isDocument) deleteDocument() else deleteContent()
