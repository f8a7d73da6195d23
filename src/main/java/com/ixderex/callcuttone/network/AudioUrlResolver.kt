/*
 * Turns a stored audio reference into a playable location, keeping local URIs and pointing server
 * paths at BASE_URL.
 */
package com.ixderex.callcuttone.network

import android.net.Uri

object AudioUrlResolver {
    fun resolve(source: String): String {
        if (source.startsWith("content://") || source.startsWith("file://")) {
            return source
        }

        return try {
            val uri = Uri.parse(source)
            // An absolute URL keeps only its path, so its original host and any query string are
            // dropped.
            if (uri.scheme == "http" || uri.scheme == "https") {
                val path = uri.path ?: source
                ApiConfig.BASE_URL.trimEnd('/') + path
            } else {
                ApiConfig.BASE_URL.trimEnd('/') + "/" + source.trimStart('/')
            }
        } catch (e: Exception) {
            source
        }
    }
}
