/*
 * Holds one update's version, package name, APK URL and two SHA-256 strings.
 */
package de.lorsadex.app.domain

data class AndroidUpdateManifest(
    val version: String,
    val versionCode: Long,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val signerSha256: String,
)
