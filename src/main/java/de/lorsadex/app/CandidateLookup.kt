/*
 * Resolves an update source to a newer APK candidate, or null when nothing newer is found. A
 * source not ending in .json is downloaded and inspected directly as the APK. A .json source is
 * read as a manifest and checked against the installed package before its APK is fetched and
 * matched to the manifest's hash and version. Each downloaded APK is stored in the shared
 * reference, which DownloadedFileDeleter can later delete.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.UpdatePolicy
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class CandidateLookup(
    private val source: String,
    private val owner: AppUpdater,
    private val id: Long,
    private val downloaded: Ref.ObjectRef<File>
) : suspend (CoroutineScope) -> AppUpdater.Candidate? {
    override suspend fun invoke(scope: CoroutineScope): AppUpdater.Candidate? {
        if (!UpdatePolicy.validatedSource(source).rawPath.endsWith(".json")) {
            val file = owner.download(id, source)
            downloaded.element = file
            val checked = owner.inspect(file)
            return if (checked.newer) checked else null
        }
        // A .json source is an update manifest that names the APK to fetch
        val manifestFile = owner.download(id, source, true)
        // The finally removes the manifest file even when parsing throws.
        val manifest = try { UpdatePolicy.parseManifest(manifestFile.readText()) } finally { manifestFile.delete() }
        val installedInfo = owner.installedPackageInfo()
        // Package names, version codes and signer hashes are checked here, before the APK is
        // downloaded.
        if (!UpdatePolicy.hasNewerVersion(
                owner.app.packageName,
                manifest.packageName,
                owner.versionCode(installedInfo),
                manifest.versionCode,
                owner.signerHashes(installedInfo),
                setOf(manifest.signerSha256)
            )
        ) return null
        owner.publish(id) { it.copy(message = "Version ${manifest.version} wird geladen und geprüft …") }
        val apk = owner.download(id, manifest.apkUrl)
        downloaded.element = apk
        // The raw file hash is compared before inspection; on mismatch the APK stays recorded in
        // downloaded.
        require(owner.sha256(apk) == manifest.sha256) { "Die SHA-256-Prüfsumme der APK stimmt nicht mit dem Updatemanifest überein." }
        val checked = owner.inspect(apk)
        require(checked.newer && UpdatePolicy.matchesManifest(manifest, checked.versionCode, checked.versionName, checked.sha256)) { "Die APK stimmt nicht mit Version und SHA-256-Prüfsumme des Updatemanifests überein." }
        return checked
    }
}
