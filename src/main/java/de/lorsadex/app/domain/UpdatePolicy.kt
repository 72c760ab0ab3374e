/*
 * Decides when to look for an app update and validates each step of one, throwing
 * IllegalArgumentException with a German user message whenever a rule fails. shouldCheck gates
 * timing from caller-supplied timestamps. validatedSource vets an update address. parseManifest
 * turns fetched JSON into an AndroidUpdateManifest and passes its apkUrl through the same address
 * rules. A downloaded APK is then compared with matchesManifest and, by package, signers and
 * version code, with hasNewerVersion. The object holds no mutable state.
 */
package de.lorsadex.app.domain

import java.net.URI
import java.util.Locale
import org.json.JSONObject

/** Sicherheitsregeln fuer BelegBox-Updates. */
object UpdatePolicy {
    const val APPLICATION_ID = "de.example.belegbox"
    const val DEFAULT_MANIFEST_URL = "https://www.vendor.example/b-software/updates/bba.json"
    const val EXAMPLE_DOWNLOAD_URL = "https://www.vendor.example/b-software/updates/bba.apk"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between successful checks.
     */
    const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
    const val ERROR_RETRY_MS = 5L * 60L * 1000L
    /**
     * 64 × 1024 = 65,536, compared against the UTF-8 byte count in parseManifest, so multi-byte
     * characters count more than once.
     */
    const val MAX_MANIFEST_BYTES = 64L * 1024L
    const val MAX_APK_BYTES = 200L * 1024L * 1024L

    /**
     * Compared against the lowercased URI host, so case in the address does not matter.
     */
    private val hosts = setOf("www.vendor.example", "vendor.example")
    /**
     * The file-name class has no slash, so nested directories are rejected, and the name cannot
     * start with a dot.
     */
    private val sourcePath = Regex("""/b-software/updates/[A-Za-z0-9_-][A-Za-z0-9._-]*\.(apk|json)""")
    /**
     * matches() requires the whole string, so exactly 64 hex digits in either case.
     */
    private val sha256Pattern = Regex("""[a-fA-F0-9]{64}""")

    fun shouldCheck(
        force: Boolean,
        enabled: Boolean,
        now: Long,
        lastSuccess: Long,
        lastFailure: Long,
    ): Boolean {
        // force bypasses the enabled flag and both timers.
        if (force) return true
        if (!enabled) return false
        // now >= lastFailure ignores the backoff if the clock went back; e.g. failure at 1,000,000
        // and now 1,200,000 gives 200,000 < 300,000, so no check.
        if (lastFailure > 0L && now >= lastFailure && now - lastFailure < ERROR_RETRY_MS) {
            return false
        }
        // A lastSuccess of zero, or one in the future after a clock change, forces a check.
        return lastSuccess <= 0L || now < lastSuccess || now - lastSuccess >= CHECK_INTERVAL_MS
    }

    /**
     * Port -1 means none given; the query is not checked here but in validatedSource, and
     * expectedPath lets a caller pin one exact raw path.
     */
    fun isAllowedDownload(uri: URI, expectedPath: String? = null): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) in hosts &&
            uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            sourcePath.matches(uri.rawPath ?: "") &&
            (expectedPath == null || uri.rawPath == expectedPath)

    fun validatedSource(source: String): URI {
        // Length is measured before trimming, so surrounding whitespace counts toward 2,048.
        require(source.length <= 2_048) { "Die Update-Adresse ist zu lang." }
        // URI syntax errors are turned into IllegalArgumentException so callers handle one
        // exception type.
        val uri = runCatching { URI(source.trim()) }.getOrNull()
            ?: throw IllegalArgumentException("Ungültige Update-Adresse.")
        require(isAllowedDownload(uri) && uri.rawQuery == null) {
            "Bitte eine HTTPS-JSON- oder APK-Adresse unter www.vendor.example/b-software/updates/ ohne Zusatzparameter angeben."
        }
        return uri
    }

    fun parseManifest(json: String): AndroidUpdateManifest {
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST_BYTES) {
            "Das Updatemanifest ist größer als 64 KB."
        }
        val manifest = JSONObject(json)
        require(
            manifest.requiredField("format") == "example.android.update.v1" &&
                manifest.requiredField("product") == "BB"
        ) { "Das Updatemanifest gehört nicht zu BelegBox." }
        val versionName = manifest.requiredField("version")
        require(versionName.length <= 100 && versionName.none(Char::isISOControl)) {
            "Ungültiger Versionsname im Updatemanifest."
        }
        // Only integral JSON numbers pass; a quoted "12" or 12.5 is rejected.
        val versionCode = when (val rawVersion = manifest.get("versionCode")) {
            is Int -> rawVersion.toLong()
            is Long -> rawVersion
            else -> throw IllegalArgumentException(
                "Das Updatemanifest enthält keinen ganzzahligen Android-Versionscode."
            )
        }
        require(versionCode > 0L) { "Ungültiger Android-Versionscode im Updatemanifest." }
        val packageName = manifest.requiredField("packageName")
        require(packageName == APPLICATION_ID) { "Das Updatemanifest nennt eine andere App." }
        val apkUrl = validatedSource(manifest.requiredField("apkUrl"))
        // validatedSource also admits .json paths, so the APK link is narrowed here.
        require(apkUrl.rawPath.endsWith(".apk")) { "Das Updatemanifest enthält keine APK-Adresse." }
        val sha256 = manifest.requiredField("sha256")
        val signerSha256 = manifest.requiredField("signerSha256")
        require(sha256Pattern.matches(sha256) && sha256Pattern.matches(signerSha256)) {
            "Im Updatemanifest fehlt eine gültige SHA-256-Prüfsumme."
        }
        return AndroidUpdateManifest(
            version = versionName,
            versionCode = versionCode,
            packageName = packageName,
            apkUrl = apkUrl.toASCIIString(),
            sha256 = sha256.lowercase(Locale.ROOT),
            signerSha256 = signerSha256.lowercase(Locale.ROOT),
        )
    }

    // Liefert den Feldwert nur, wenn er ein nicht leerer String ist.
    private fun JSONObject.requiredField(name: String): String {
        val value = get(name)
        // Numbers or other non-string values are rejected, not converted, as are blank strings.
        return (value as? String)?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Das Updatemanifest enthält kein gültiges Feld $name.")
    }

    /**
     * Plain string equality; the manifest hash is lowercase, so sha256 must be passed in lowercase
     * hex.
     */
    fun matchesManifest(
        manifest: AndroidUpdateManifest,
        code: Long,
        version: String,
        sha256: String,
    ): Boolean =
        code == manifest.versionCode &&
            version == manifest.version &&
            sha256 == manifest.sha256

    /**
     * Throws on a foreign package, signer mismatch or non-positive codes; returns false only when
     * the candidate code is not higher.
     */
    fun hasNewerVersion(
        installedPackage: String,
        candidatePackage: String,
        installedVersionCode: Long,
        candidateVersionCode: Long,
        installedSigners: Set<String>,
        candidateSigners: Set<String>,
    ): Boolean {
        require(installedPackage == APPLICATION_ID && candidatePackage == installedPackage) {
            "Die APK gehört nicht zu BelegBox."
        }
        // Both sets must be non-empty so two empty signer sets never count as a match.
        require(
            installedSigners.isNotEmpty() &&
                candidateSigners.isNotEmpty() &&
                candidateSigners == installedSigners
        ) {
            "Die Originalsignatur der APK stimmt nicht mit der installierten App überein."
        }
        require(installedVersionCode > 0L && candidateVersionCode > 0L) {
            "Die APK enthält keine gültige Versionsnummer."
        }
        return candidateVersionCode > installedVersionCode
    }
}
