/*
 * Checks an HTTPS update source for a newer APK of this app, downloads and inspects it, and on
 * request backs up the user's data before handing the APK to the Android package installer. The
 * public calls setUpdateUrl, check, install and cancel change shared fields under one lock and
 * advance a run counter. Background coroutines keep the run id they started with and publish only
 * while it is still current, so results of replaced or cancelled runs are dropped. The UI reads
 * progress through a StateFlow of UpdateState, and the source, automatic flag and check times
 * persist in shared preferences. install needs a candidate found by an earlier check, and it
 * writes and verifies two backup archives before starting the installer.
 */
package de.lorsadex.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import de.lorsadex.app.data.BackupJson
import de.lorsadex.app.data.DataTransfer
import de.lorsadex.app.data.ReceiptRepository
import de.lorsadex.app.domain.UpdatePolicy
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fallback when no source has been stored yet; a stored empty string takes precedence, which is
 * how setUpdateUrl records a cleared source.
 */
private const val DEFAULT_UPDATE_SOURCE = UpdatePolicy.DEFAULT_MANIFEST_URL
/**
 * Written into recovery.json of every private archive, and verifyPrivateRecovery rejects any
 * archive carrying a different format tag.
 */
private const val PRIVATE_RECOVERY_FORMAT = "de.example.belegbox.private-recovery"

/**
 * scope runs the check and install jobs, and beforeBackup is awaited at the start of each install
 * job before any backup file is written.
 */
class AppUpdater(
    context: Context,
    private val scope: CoroutineScope,
    private val repository: ReceiptRepository,
    private val beforeBackup: suspend () -> Unit = AppUpdaterUnitBlock(),
) {
    /**
     * Both archives written before an install; their absolute paths reach the state as
     * receiptsPath and privateRecoveryPath once the installer starts.
     */
    internal data class BackupFiles(
        val receipts: File,
        val privateRecovery: File,
    )

    /**
     * A downloaded APK as inspected: its version data, the SHA-256 of the file at inspection time,
     * and the policy's verdict on whether it is newer than the installed package.
     */
    internal data class Candidate(
        val file: File,
        val versionCode: Long,
        val versionName: String,
        val sha256: String,
        val newer: Boolean,
    )

    /**
     * Because this is the application context, the activity starts below need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    internal val app = context.applicationContext
    private val preferences = app.getSharedPreferences("belegbox_updates", Context.MODE_PRIVATE)
    /**
     * Guards job, candidate, runId and the connection handover, and every write of mutableState
     * goes through it.
     */
    private val lock = Any()
    /**
     * Initial phase and message both follow whether the stored source, or the default, is blank; a
     * lastSuccess of 0 means no successful check is recorded.
     */
    private val mutableState = MutableStateFlow(
        UpdateState(
            phase = if (preferences.getString("source", DEFAULT_UPDATE_SOURCE).isNullOrBlank()) {
                UpdatePhase.NOT_CONFIGURED
            } else {
                UpdatePhase.IDLE
            },
            message = if (preferences.getString("source", DEFAULT_UPDATE_SOURCE).isNullOrBlank()) {
                "Updatequelle noch nicht eingerichtet."
            } else {
                "Noch nicht nach Updates gesucht."
            },
            automaticEnabled = preferences.getBoolean("automatic", true),
            updateUrl = preferences.getString("source", DEFAULT_UPDATE_SOURCE).orEmpty(),
            lastSuccess = preferences.getLong("last_success", 0),
        ),
    )
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    /**
     * An active job makes further check and install calls return without doing anything.
     */
    private var job: Job? = null
    /**
     * Set only when a check finds an available update; cleared by cancel, by a source change and
     * by each check that gets past its early returns.
     */
    private var candidate: Candidate? = null
    /**
     * Run generation, advanced when check or install launches a job, on cancel and on a source
     * change; publishes, preference writes and the installer start are skipped for any other id.
     */
    private var runId = 0L
    /**
     * Request currently open inside download, kept so cancel and setUpdateUrl can disconnect it
     * from another thread to interrupt a blocking read.
     */
    @Volatile
    private var connection: HttpsURLConnection? = null

    /**
     * Only stores the flag; whether an automatic check actually runs is decided later by
     * UpdatePolicy.shouldCheck inside check.
     */
    fun setAutomaticEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("automatic", enabled).apply()
        synchronized(lock) { mutableState.value = mutableState.value.copy(automaticEnabled = enabled) }
    }

    /**
     * Blank input clears the source; anything else must pass UpdatePolicy.validatedSource, and its
     * exception propagates before any field or preference changes.
     */
    fun setUpdateUrl(url: String) {
        val endpoint = url.takeIf { it.isNotBlank() }?.let {
            UpdatePolicy.validatedSource(it).toASCIIString()
        }.orEmpty()
        val previous: HttpsURLConnection?
        synchronized(lock) {
            // Saving the same normalized address again changes nothing, so a running check and its
            // candidate survive.
            if (endpoint == mutableState.value.updateUrl) return
            // A different source invalidates the running job, its pending publishes, the open
            // request and the candidate, since all of them belong to the old address.
            runId += 1
            job?.cancel()
            job = null
            previous = connection
            connection = null
            // While the installer may still read the APK through its content URI, the file stays
            // on disk and only the reference is dropped.
            if (mutableState.value.phase != UpdatePhase.INSTALLER_STARTED) {
                candidate?.file?.delete()
            }
            candidate = null
            // The old source's check times are removed, so the throttle in check starts fresh for
            // the new address.
            preferences.edit()
                .putString("source", endpoint)
                .remove("last_success")
                .remove("last_failure")
                .apply()
            mutableState.value = mutableState.value.copy(
                phase = if (endpoint.isEmpty()) UpdatePhase.NOT_CONFIGURED else UpdatePhase.IDLE,
                message = if (endpoint.isEmpty()) {
                    "Updatequelle noch nicht eingerichtet."
                } else {
                    "Updatequelle gespeichert. Jetzt kann geprüft werden."
                },
                updateUrl = endpoint,
                progress = null,
                versionName = null,
                lastSuccess = 0L,
            )
        }
        // Disconnecting outside the lock keeps a slow network teardown from blocking other
        // callers; the old job's failure is then ignored because its run id is stale.
        previous?.disconnect()
    }

    /**
     * Starts a background check unless one is running, no source is set, or
     * UpdatePolicy.shouldCheck declines given force, the automatic flag and the stored success and
     * failure times.
     */
    fun check(force: Boolean = false) {
        synchronized(lock) {
            if (job?.isActive == true) return
            val source = mutableState.value.updateUrl
            if (source.isBlank()) {
                mutableState.value = mutableState.value.copy(
                    phase = UpdatePhase.NOT_CONFIGURED,
                    message = "Updatequelle noch nicht eingerichtet.",
                    progress = null,
                )
                return
            }
            val now = System.currentTimeMillis()
            if (!UpdatePolicy.shouldCheck(
                    force,
                    mutableState.value.automaticEnabled,
                    now,
                    preferences.getLong("last_success", 0),
                    preferences.getLong("last_failure", 0),
                )
            ) {
                return
            }

            // A new check replaces any earlier candidate, so its file is removed first, unless the
            // installer may still read it through the content URI.
            if (mutableState.value.phase != UpdatePhase.INSTALLER_STARTED) {
                candidate?.file?.delete()
            }
            candidate = null
            // From here on, a cancel or source change turns every later publish and preference
            // write of this job into a no-op.
            val id = runId + 1
            runId = id
            // Backup paths and version of an earlier run are cleared too, so nothing stale shows
            // while the check runs.
            mutableState.value = mutableState.value.copy(
                phase = UpdatePhase.CHECKING,
                message = "Update wird über eine verschlüsselte Verbindung geprüft …",
                progress = null,
                versionName = null,
                receiptsPath = null,
                privateRecoveryPath = null,
            )
            // The job is assigned before it starts and started while the lock is still held, so
            // its own synchronized blocks wait until check has returned.
            job = scope.launch(start = CoroutineStart.LAZY) {
                // Downloaded APK that is removed again unless it becomes the pending candidate.
                val downloaded = Ref.ObjectRef<File>()
                try {
                    // A JSON manifest or a direct APK, checked against the installed package.
                    val availableCandidate = withContext(Dispatchers.IO, CandidateLookup(source, this@AppUpdater, id, downloaded))
                    // Rethrows a cancellation that arrived during the IO block before any result
                    // is stored; the id check below covers cancels that changed runId first.
                    ensureActive()
                    val checkedAt = System.currentTimeMillis()
                    synchronized(lock) {
                        // A superseded run leaves preferences and state untouched; the finally
                        // block still cleans up its download.
                        if (id != runId) return@launch
                        // A success removes the stored failure time, so only the newest outcome of
                        // each kind is left for shouldCheck.
                        preferences.edit()
                            .putLong("last_success", checkedAt)
                            .remove("last_failure")
                            .apply()
                        if (availableCandidate == null) {
                            mutableState.value = mutableState.value.copy(
                                phase = UpdatePhase.CURRENT,
                                message = "Keine neuere BelegBox-Version verfügbar.",
                                progress = null,
                                lastSuccess = checkedAt,
                            )
                        } else {
                            candidate = availableCandidate
                            // Clearing the ref hands the file over to candidate, so the finally
                            // block leaves it in place.
                            downloaded.element = null
                            mutableState.value = mutableState.value.copy(
                                phase = UpdatePhase.AVAILABLE,
                                message = "Version ${availableCandidate.versionName} ist verfügbar. Installation nach deiner Bestätigung.",
                                progress = 100,
                                versionName = availableCandidate.versionName,
                                lastSuccess = checkedAt,
                            )
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown unchanged, so no failure time is recorded and the
                    // CANCELLED state set by cancel stays.
                    throw error
                } catch (error: Exception) {
                    // The failure time is stored only for the current run, so a replaced check
                    // does not delay the next one.
                    synchronized(lock) {
                        if (id == runId) {
                            preferences.edit().putLong("last_failure", System.currentTimeMillis()).apply()
                        }
                    }
                    // friendlyError maps unknown-host and timeout failures to fixed hints; other
                    // errors show their own message.
                    publish(id) {
                        it.copy(
                            phase = UpdatePhase.ERROR,
                            message = friendlyError(error),
                            progress = null,
                        )
                    }
                } finally {
                    // NonCancellable lets this cleanup step run on the IO dispatcher even after
                    // the job was cancelled.
                    withContext(NonCancellable + Dispatchers.IO, DownloadedFileDeleter(downloaded))
                }
            }.also { it.start() }
        }
    }

    /**
     * Needs a candidate from a finished check and no running job; without the unknown-sources
     * permission it only opens the system settings page and asks the user to tap install again.
     */
    fun install() {
        synchronized(lock) {
            if (job?.isActive == true) return
            val ready = candidate ?: return
            if (!app.packageManager.canRequestPackageInstalls()) {
                try {
                    app.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${app.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    mutableState.value = mutableState.value.copy(
                        phase = UpdatePhase.INSTALL_PERMISSION,
                        message = "Bitte BelegBox die Installation von Updates erlauben. Danach hier erneut „Update installieren“ antippen.",
                        progress = null,
                    )
                } catch (_: Exception) {
                    mutableState.value = mutableState.value.copy(
                        phase = UpdatePhase.ERROR,
                        message = "Die Android-Freigabe konnte nicht geöffnet werden. Bitte unter Einstellungen → Apps → Spezieller App-Zugriff → Unbekannte Apps installieren BelegBox freigeben.",
                    )
                }
                return
            }

            // A cancel or source change after this point stops the job before it can launch the
            // installer.
            val id = runId + 1
            runId = id
            mutableState.value = mutableState.value.copy(
                phase = UpdatePhase.BACKING_UP,
                message = "Daten werden vor dem Update gesichert und geprüft …",
                progress = null,
            )
            job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    // An exception thrown here ends in the error state just like a failed backup.
                    beforeBackup()
                    val backup = withContext(Dispatchers.IO) {
                        // This resolves to Kotlin's precondition function, not this class's check
                        // method: a candidate file removed in the meantime aborts with the given
                        // message.
                        check(ready.file.isFile) { "Die Update-Datei fehlt." }
                        // The result is treated as nullable below; a null backup leaves both
                        // published paths null.
                        BackupCreator(this@AppUpdater, ready)(this)
                    }
                    ensureActive()
                    // The APK must still match the checked download before Android installs it.
                    withContext(Dispatchers.IO, ReadyCandidateVerifier(this@AppUpdater, ready))
                    ensureActive()
                    // The authority must name this package's FileProvider with the files suffix,
                    // and the APK must lie in a path that provider exposes, otherwise
                    // getUriForFile throws and the install ends in the error state.
                    val uri = FileProvider.getUriForFile(
                        app,
                        "${app.packageName}.files",
                        ready.file,
                    )
                    val installIntent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Attaching the URI as clip data as well lets the read grant from
                    // FLAG_GRANT_READ_URI_PERMISSION reach the installer.
                    installIntent.clipData = ClipData.newRawUri("BelegBox-Update", uri)
                    // The installer starts only if no cancel or source change happened meanwhile;
                    // once INSTALLER_STARTED is set, cancel, check and setUpdateUrl stop deleting
                    // the APK.
                    synchronized(lock) {
                        if (id != runId) return@launch
                        app.startActivity(installIntent)
                        mutableState.value = mutableState.value.copy(
                            phase = UpdatePhase.INSTALLER_STARTED,
                            message = "Sicherung geprüft. Android wartet auf deine Installationsbestätigung.",
                            receiptsPath = backup?.receipts?.absolutePath,
                            privateRecoveryPath = backup?.privateRecovery?.absolutePath,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    publish(id) {
                        it.copy(
                            phase = UpdatePhase.ERROR,
                            message = "Update nicht gestartet: ${error.message ?: "Bitte erneut versuchen."}",
                            progress = null,
                        )
                    }
                }
            }.also { it.start() }
        }
    }

    /**
     * Stops any running job, drops the candidate and open request, and moves to CANCELLED; stored
     * backups and user data are not touched.
     */
    fun cancel() {
        val activeConnection: HttpsURLConnection?
        synchronized(lock) {
            runId += 1
            job?.cancel()
            job = null
            activeConnection = connection
            connection = null
            if (mutableState.value.phase != UpdatePhase.INSTALLER_STARTED) {
                candidate?.file?.delete()
            }
            candidate = null
            mutableState.value = mutableState.value.copy(
                phase = UpdatePhase.CANCELLED,
                message = "Updateprüfung beendet. Deine Daten bleiben erhalten.",
                progress = null,
                versionName = null,
            )
        }
        activeConnection?.disconnect()
    }

    /**
     * Downloads source into a fresh cache file, following up to five redirects, and returns the
     * complete file or deletes it and throws. Manifests use the JSON size limit and APKs the APK
     * limit; only APK downloads publish progress.
     */
    internal suspend fun download(id: Long, source: String, manifest: Boolean = false): File {
        // Fails when the cache subdirectory neither exists nor can be created.
        val directory = File(app.cacheDir, "updates").apply { kotlin.check(mkdirs() || isDirectory) }
        val filenameExtension = if (manifest) "json" else "apk"
        // A random name keeps concurrent or stale downloads from writing the same file.
        val file = File(directory, "belegbox-${java.util.UUID.randomUUID()}.$filenameExtension")
        val limit = if (manifest) UpdatePolicy.MAX_MANIFEST_BYTES else UpdatePolicy.MAX_APK_BYTES
        // Only the text used in the size error messages.
        val maximumSize = if (manifest) "64 KB" else "200 MB"
        val sourceUri = UpdatePolicy.validatedSource(source)
        // The timestamp parameter makes each request address unique, and together with the
        // no-cache headers below it keeps caches from returning an old manifest or APK.
        var uri = URI("${sourceUri.toASCIIString()}?check=${System.currentTimeMillis()}")
        try {
            // Six attempts: the first request plus up to five redirects, since a redirect on the
            // sixth response fails the require below.
            repeat(6) { redirectCount ->
                coroutineContext.ensureActive()
                // Every hop, the first included, is checked against the policy together with the
                // original path.
                require(UpdatePolicy.isAllowedDownload(uri, sourceUri.rawPath)) { "Nicht erlaubte Update-Adresse." }
                val request = (uri.toURL().openConnection() as HttpsURLConnection).apply {
                    // Redirects are followed by hand so each target passes the policy check before
                    // it is requested.
                    instanceFollowRedirects = false
                    connectTimeout = 20_000
                    readTimeout = 30_000
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty(
                        "Accept",
                        if (manifest) "application/json" else "application/vnd.android.package-archive, application/octet-stream",
                    )
                    // Identity encoding keeps Content-Length equal to the bytes read, which the
                    // completeness check after the loop depends on.
                    setRequestProperty("Accept-Encoding", "identity")
                }
                // A newer run or a cancel makes this request obsolete.
                synchronized(lock) {
                    if (id != runId) {
                        request.disconnect()
                        throw CancellationException()
                    }
                    // Published so cancel or setUpdateUrl can disconnect it and interrupt a
                    // blocking read.
                    connection = request
                }
                try {
                    when (val code = request.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // -1 means the server sent no length; then no progress is published
                            // and only the running byte limit applies.
                            val expectedSize = request.contentLengthLong
                            require(expectedSize == -1L || expectedSize in 1..limit) {
                                "Die Update-Datei ist leer oder größer als $maximumSize."
                            }
                            var downloadedSize = 0L
                            var lastProgress = -1
                            request.inputStream.buffered().use { input ->
                                file.outputStream().buffered().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        coroutineContext.ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        downloadedSize += read
                                        require(downloadedSize <= limit) {
                                            "Die Update-Datei ist größer als $maximumSize."
                                        }
                                        output.write(buffer, 0, read)
                                        // Whole percent rounded down to steps of five, e.g. 37 MB
                                        // of 120 MB gives 30.8, hence 30, so at most 21 distinct
                                        // values ever reach the state.
                                        val progress = if (!manifest && expectedSize > 0L) {
                                            (downloadedSize * 100 / expectedSize).toInt().coerceIn(0, 100) / 5 * 5
                                        } else null
                                        if (progress != null && progress != lastProgress) {
                                            lastProgress = progress
                                            publish(id) { it.copy(progress = progress) }
                                        }
                                    }
                                }
                            }
                            // A declared length must match exactly, so a connection cut short is
                            // rejected even though the stream ended normally.
                            require(downloadedSize > 0L && (expectedSize < 0L || downloadedSize == expectedSize)) {
                                "Die Update-Datei wurde nicht vollständig geladen."
                            }
                            coroutineContext.ensureActive()
                            return file
                        }
                        HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER,
                        307,
                        308 -> {
                            require(redirectCount < 5) { "Zu viele Weiterleitungen beim Update." }
                            val location = request.getHeaderField("Location")
                                ?: error("Update-Weiterleitung ohne Ziel.")
                            // Relative Location headers are resolved against the current hop, not
                            // the original source.
                            uri = uri.resolve(location)
                            require(UpdatePolicy.isAllowedDownload(uri, sourceUri.rawPath)) {
                                "Die Update-Weiterleitung ist nicht freigegeben."
                            }
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> error(
                            "Die BelegBox-Updatedatei ist auf dem Server noch nicht erreichbar (404).",
                        )
                        else -> error("Der Updateserver antwortet mit HTTP $code. Bitte später erneut versuchen.")
                    }
                } finally {
                    // The shared field is cleared only if it still holds this request, since
                    // cancel may already have taken it.
                    synchronized(lock) { if (connection === request) connection = null }
                    request.disconnect()
                }
            }
            error("Zu viele Weiterleitungen beim Update.")
        } catch (error: Exception) {
            // Any failure, cancellation included, removes the partial file before rethrowing.
            file.delete()
            throw error
        }
    }

    /**
     * Reads version and signer data from a downloaded APK and throws if it is missing, empty, too
     * large or unparseable. It does not reject an older APK itself; it only records the policy's
     * verdict in newer.
     */
    internal fun inspect(file: File): Candidate {
        require(file.isFile && file.length() in 1..UpdatePolicy.MAX_APK_BYTES) {
            "Die Update-Datei fehlt oder ist ungültig."
        }
        // Signing certificates need the newer flag from API 28 on; older releases only offer the
        // deprecated signatures field.
        val signingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val installedPackage = installedPackageInfo()
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlag)
            ?: error("Die geladene Datei ist keine lesbare Android-APK.")
        val installedCode = versionCode(installedPackage)
        val archiveCode = versionCode(archive)
        return Candidate(
            file = file,
            versionCode = archiveCode,
            versionName = archive.versionName?.take(100) ?: archiveCode.toString(),
            sha256 = sha256(file),
            newer = UpdatePolicy.hasNewerVersion(
                app.packageName,
                archive.packageName,
                installedCode,
                archiveCode,
                signerHashes(installedPackage),
                signerHashes(archive),
            ),
        )
    }

    internal fun installedPackageInfo(): PackageInfo {
        val signingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return app.packageManager.getPackageInfo(app.packageName, signingFlag)
    }

    /**
     * Hashes the encoded bytes of each certificate, so comparing two sets compares signers; a
     * missing signingInfo yields an empty set.
     */
    internal fun signerHashes(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        return signatures.orEmpty().map { certificate -> digest(certificate.toByteArray()) }.toSet()
    }

    /**
     * longVersionCode also carries the major version bits from API 28 on; before that only the
     * 32-bit versionCode exists.
     */
    internal fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }

    /**
     * Exports the receipt data to a pending file, syncs and verifies it, renames it to a
     * timestamped zip with a sha256 sidecar, then writes the matching private archive. The pending
     * file is deleted in every outcome; after a successful rename that delete has nothing left to
     * remove.
     */
    internal suspend fun createVerifiedBackup(): BackupFiles {
        // noBackupFilesDir keeps these archives out of Android's automatic app backup.
        val directory = File(app.noBackupFilesDir, "update-backups").apply { kotlin.check(mkdirs() || isDirectory) }
        val pending = File(directory, "backup-${java.util.UUID.randomUUID()}.pending")
        val destination = File(directory, "BelegBox-vor-Update-${System.currentTimeMillis()}.zip")
        return try {
            DataTransfer(repository, app).backup(Uri.fromFile(pending))
            coroutineContext.ensureActive()
            // Flushes the file to storage so the archive is on disk before it is verified and
            // renamed.
            RandomAccessFile(pending, "rw").use { file -> file.fd.sync() }
            verifyBackup(pending)
            val digest = sha256(pending)
            coroutineContext.ensureActive()
            // Renaming only after verification means any file with the final name has passed
            // verifyBackup.
            check(pending.renameTo(destination)) { "Die geprüfte Sicherung konnte nicht abgelegt werden." }
            // Sidecar in the sha256sum line format: digest, two spaces, file name.
            File(directory, "${destination.name}.sha256").writeText("$digest  ${destination.name}\n")
            // The private archive takes the same generation name with a -privat suffix, which the
            // pruning below relies on.
            val privateRecovery = createPrivateRecovery(directory, destination.nameWithoutExtension)
            // Only the three newest backup generations are kept.
            directory.listFiles()
                ?.filter { it.extension == "zip" && !it.name.endsWith("-privat.zip") }
                ?.sortedWith(BackupFileByModifiedDesc())
                ?.drop(3)
                ?.forEach {
                    // Private archives are excluded from the listing above, so each is removed
                    // here together with the data backup it belongs to, along with both sidecars.
                    it.delete()
                    File(directory, "${it.name}.sha256").delete()
                    File(directory, "${it.nameWithoutExtension}-privat.zip").delete()
                    File(directory, "${it.nameWithoutExtension}-privat.zip.sha256").delete()
                }
            BackupFiles(destination, privateRecovery)
        } finally {
            pending.delete()
        }
    }

    /**
     * Collects the draft, receipt images, PDF imports and shared preferences into one zip under
     * fixed prefixes, plus a recovery.json listing each path, size and SHA-256. The zip is written
     * under a pending name, synced, read back for verification and only then renamed.
     */
    private suspend fun createPrivateRecovery(directory: File, generation: String): File {
        // Insertion order fixes the order of entries in both the zip and its manifest.
        val privateFiles = linkedMapOf<String, File>()
        File(app.filesDir, "belegbox-draft.json").let { draft ->
            if (draft.exists()) {
                require(draft.isFile && draft.length() in 1..DraftStateStore.MAX_STATE_BYTES) {
                    "Der gespeicherte Entwurf ist nicht lesbar."
                }
                // Parsed only to prove it is valid JSON; a corrupt draft aborts the whole backup.
                org.json.JSONObject(draft.readText(Charsets.UTF_8))
                privateFiles["files/belegbox-draft.json"] = draft
            }
        }
        collectPrivateFiles(privateFiles, File(app.filesDir, "receipt_images"), "files/receipt_images")
        collectPrivateFiles(privateFiles, File(app.filesDir, "pdf-imports"), "files/pdf-imports")
        collectPrivateFiles(privateFiles, File(app.applicationInfo.dataDir, "shared_prefs"), "shared_prefs")

        val pending = File(directory, "private-${java.util.UUID.randomUUID()}.pending")
        val destination = File(directory, "$generation-privat.zip")
        return try {
            var totalBytes = 0L
            val manifestEntries = org.json.JSONArray()
            ZipOutputStream(BufferedOutputStream(pending.outputStream())).use { output ->
                privateFiles.forEach { (name, source) ->
                    coroutineContext.ensureActive()
                    // Each file may hold at most 64 MB, and all files together at most 512 MB.
                    require(source.isFile && source.length() <= 64L * 1024 * 1024) {
                        "Eine private Sicherungsdatei fehlt oder ist größer als 64 MB."
                    }
                    // Size and modification time are taken before copying and compared afterwards,
                    // so a file written to during the copy aborts the backup instead of storing a
                    // mixed state.
                    val initialSize = source.length()
                    val initialModifiedAt = source.lastModified()
                    val digest = MessageDigest.getInstance("SHA-256")
                    var fileSize = 0L
                    output.putNextEntry(ZipEntry(name))
                    source.inputStream().buffered().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            fileSize += read
                            totalBytes += read
                            require(
                                fileSize <= 64L * 1024 * 1024 &&
                                    totalBytes <= 512L * 1024 * 1024,
                            ) { "Die private Updatesicherung ist größer als 512 MB." }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                    output.closeEntry()
                    require(
                        fileSize == initialSize &&
                            source.length() == initialSize &&
                            source.lastModified() == initialModifiedAt,
                    ) { "Private Daten wurden während der Sicherung verändert. Bitte erneut versuchen." }
                    // The digest covers the source bytes as read, which verifyPrivateRecovery
                    // later compares with the bytes stored in the zip.
                    manifestEntries.put(
                        org.json.JSONObject()
                            .put("path", name)
                            .put("size", fileSize)
                            .put("sha256", digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }),
                    )
                }
                // The manifest is written last, so its file list is complete by then.
                output.putNextEntry(ZipEntry("recovery.json"))
                output.write(
                    org.json.JSONObject()
                        .put("format", PRIVATE_RECOVERY_FORMAT)
                        .put("version", 1)
                        .put("createdAtMillis", System.currentTimeMillis())
                        .put("files", manifestEntries)
                        .toString()
                        .toByteArray(Charsets.UTF_8),
                )
                output.closeEntry()
            }
            RandomAccessFile(pending, "rw").use { file -> file.fd.sync() }
            verifyPrivateRecovery(pending)
            coroutineContext.ensureActive()
            val digest = sha256(pending)
            check(pending.renameTo(destination)) {
                "Die private Sicherung konnte nicht abgelegt werden."
            }
            File(directory, "${destination.name}.sha256")
                .writeText("$digest  ${destination.name}\n")
            destination
        } finally {
            pending.delete()
        }
    }

    /**
     * Adds every regular file under root, keyed by prefix plus its path relative to root with
     * forward slashes; a missing root adds nothing, but a root that is a file aborts.
     */
    private fun collectPrivateFiles(
        destination: LinkedHashMap<String, File>,
        root: File,
        prefix: String,
    ) {
        if (!root.exists()) return
        require(root.isDirectory) { "Ein privates Sicherungsverzeichnis ist ungültig." }
        val rootPath = root.canonicalFile
        root.walkTopDown()
            .filter { it.isFile }
            .forEach { file ->
                require(file.canonicalPath.startsWith(rootPath.path + File.separator)) {
                    "Ungültiger privater Sicherungspfad."
                }
                destination["$prefix/${file.relativeTo(root).invariantSeparatorsPath}"] = file
                // The limit counts everything collected so far across all roots, the same 20,000
                // that verifyPrivateRecovery accepts.
                require(destination.size <= 20_000) { "Zu viele Dateien in der privaten Updatesicherung." }
            }
    }

    /**
     * Reopens the finished zip and checks it against its own manifest: format and version, entry
     * count, unique paths, and for every file the declared size, the zip CRC and the SHA-256.
     */
    private suspend fun verifyPrivateRecovery(file: File) {
        ZipFile(file).use { zip ->
            val manifestEntry = zip.getEntry("recovery.json")
                ?: error("Das private Sicherungsverzeichnis fehlt.")
            require(manifestEntry.size in 1..(32L * 1024 * 1024)) {
                "Das private Sicherungsverzeichnis ist ungültig."
            }
            val manifest = org.json.JSONObject(zip.getInputStream(manifestEntry).bufferedReader().use { it.readText() })
            require(
                manifest.getString("format") == PRIVATE_RECOVERY_FORMAT &&
                    manifest.getInt("version") == 1,
            )
            val expectedFiles = manifest.getJSONArray("files")
            // The entry count must equal the listed files plus recovery.json itself, so any extra
            // or missing entry fails.
            require(expectedFiles.length() <= 20_000 && zip.size() == expectedFiles.length() + 1) {
                "Die private Sicherung ist unvollständig."
            }
            val expectedNames = linkedSetOf<String>()
            for (index in 0 until expectedFiles.length()) {
                coroutineContext.ensureActive()
                val expected = expectedFiles.getJSONObject(index)
                val name = expected.getString("path")
                require(expectedNames.add(name)) { "Doppelte private Sicherungsdatei." }
                val entry = zip.getEntry(name) ?: error("Eine private Sicherungsdatei fehlt.")
                require(!entry.isDirectory && entry.size == expected.getLong("size")) {
                    "Eine private Sicherungsdatei ist unvollständig."
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val crc = CRC32()
                var actualSize = 0L
                zip.getInputStream(entry).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        actualSize += read
                        require(actualSize <= 64L * 1024 * 1024) {
                            "Eine private Sicherungsdatei ist zu groß."
                        }
                        digest.update(buffer, 0, read)
                        crc.update(buffer, 0, read)
                    }
                }
                // CRC and size check that the zip entry reads back intact; the SHA-256 ties those
                // bytes to what was read from the source file.
                require(
                    actualSize == entry.size &&
                        crc.value == entry.crc &&
                        digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } ==
                            expected.getString("sha256"),
                ) { "Eine private Sicherungsdatei konnte nicht fehlerfrei gelesen werden." }
            }
        }
    }

    /**
     * Reads each entry once: only data.json and names matching the photo pattern pass, each with a
     * size limit, exact CRC and a shared total cap. The decoded receipts must then reference
     * exactly the photo entries, e.g. two referenced images with only one in the zip fail.
     */
    private suspend fun verifyBackup(file: File) {
        var transferJson: String? = null
        var totalBytes = 0L
        val names = linkedSetOf<String>()
        ZipFile(file).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                coroutineContext.ensureActive()
                val entry = entries.nextElement()
                require(!entry.isDirectory && names.add(entry.name) && names.size <= DataTransfer.MAX_ENTRIES) {
                    "Die Sicherung enthält ungültige oder doppelte Dateien."
                }
                require(entry.name == "data.json" || DataTransfer.PHOTO_NAME.matches(entry.name)) {
                    "Ungültiger Dateipfad in der Sicherung."
                }
                val maximumEntrySize = if (entry.name == "data.json") DataTransfer.MAX_JSON_BYTES.toLong() else ReceiptRepository.MAX_IMAGE_BYTES
                require(entry.size in 1..maximumEntrySize) {
                    "Eine Sicherungsdatei ist leer oder zu groß."
                }
                val crc = CRC32()
                var actualSize = 0L
                // Only data.json is kept in memory for decoding; photos are just checksummed.
                val capturedTransfer = if (entry.name == "data.json") ByteArrayOutputStream() else null
                zip.getInputStream(entry).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        actualSize += read
                        totalBytes += read
                        require(
                            actualSize <= maximumEntrySize &&
                                totalBytes <= DataTransfer.MAX_ARCHIVE_BYTES,
                        ) {
                            "Die Sicherung ist zu groß."
                        }
                        crc.update(buffer, 0, read)
                        capturedTransfer?.write(buffer, 0, read)
                    }
                }
                require(actualSize == entry.size && crc.value == entry.crc) {
                    "Die Sicherung konnte nicht fehlerfrei gelesen werden."
                }
                capturedTransfer?.let { transferJson = it.toString(Charsets.UTF_8.name()) }
            }
        }
        val json = checkNotNull(transferJson) { "Die Sicherung enthält keine Belegdaten." }
        val snapshot = BackupJson.decode(org.json.JSONObject(json))
        val expectedPhotos = snapshot.receipts.flatMap { it.allImagePaths }.toSet()
        require(expectedPhotos == names - "data.json") {
            "Die Fotodateien der Sicherung sind unvollständig."
        }
    }

    /**
     * The single gate for background updates: the transform runs under the lock and only while id
     * is current, so a superseded job cannot overwrite newer state.
     */
    internal fun publish(id: Long, transform: (UpdateState) -> UpdateState) {
        synchronized(lock) {
            if (id == runId) mutableState.value = transform(mutableState.value)
        }
    }

    private fun friendlyError(error: Exception): String = when (error) {
        is UnknownHostException ->
            "Updateprüfung nicht möglich: keine Verbindung zum Updateserver. Manuell erneut prüfen ist jederzeit möglich."
        is SocketTimeoutException -> "Die Updateprüfung hat zu lange gedauert. Bitte erneut versuchen."
        else -> "Updateprüfung fehlgeschlagen: ${error.message ?: "Bitte erneut versuchen."}"
    }

    /**
     * Streams the file in 64 KB blocks, so large APKs are hashed without loading them whole; the
     * result is 64 lowercase hex characters.
     */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Same hex format as sha256, so signer hashes compare as plain strings.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
