/*
 * Tests the in-app updater against UpdateServer, which serves manifests and APKs written into a
 * temporary folder. publish installs the running app as version 1 with a fixed signer, writes an
 * APK and its JSON manifest, and returns the manifest URL. The server callback then registers the
 * downloaded APK with Robolectric, or holds the manifest request. The tests cover setting the URL,
 * the check, the install-permission step and the handoff to the installer after a backup, as well
 * as the no-newer-version, checksum-error and cancelled outcomes.
 */
package de.lorsadex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.lorsadex.app.domain.UpdatePolicy
import de.lorsadex.app.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /**
     * Root folder the server serves; manifests and APKs go into its b-software/updates subfolder,
     * which matches the path in the published URLs.
     */
    private val folder: File = Files.createTempDirectory("updates").toFile()
    private val updates = File(folder, "b-software/updates").apply { mkdirs() }
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The same signer is used for the installed app and for the archive, so their signers match.
     */
    private val signature = Signature("3082010a0282010100c0ffee")
    /**
     * Package info that the next downloaded APK is reported with; each publish replaces it.
     */
    private var archive = PackageInfo()
    /**
     * When set, the manifest request blocks on this latch for up to ten seconds, which keeps the
     * check in flight.
     */
    private var manifestGate: CountDownLatch? = null
    /**
     * Counted down by the first manifest request, so a test knows the check has reached the
     * server.
     */
    private val manifestRequested = CountDownLatch(1)

    /**
     * With order -2 this rule wraps every rule of higher order, so the server is started before
     * them and closed after them.
     */
    @get:Rule(order = -2)
    val server = object : ExternalResource() {
        lateinit var running: UpdateServer
        override fun before() {
            // The callback runs for each request: APK paths register the archive, and every other
            // path is treated as a manifest.
            running = UpdateServer(folder) { path -> if (path.endsWith(".apk")) registerArchive() else holdManifest() }
        }
        override fun after() = running.close()
    }

    /** Robolectric has no package parser: the downloaded APK is described to it, as Android would read it. */
    private fun registerArchive() {
        // Polls cacheDir/updates every 10 ms for up to 10 seconds until an .apk file appears, then
        // gives the shadow package manager the archive info for it. If no file appears in time, it
        // returns without registering anything.
        val download = File(context.cacheDir, "updates")
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            download.listFiles { file -> file.extension == "apk" }?.firstOrNull()?.let { apk ->
                shadowOf(context.packageManager).setPackageArchiveInfo(apk.absolutePath, archive)
                return
            }
            Thread.sleep(10)
        }
    }

    private fun holdManifest() {
        // Signals the request first, then waits on the gate if one is set; without a gate the
        // manifest is served at once.
        manifestRequested.countDown()
        manifestGate?.await(10, TimeUnit.SECONDS)
    }

    /**
     * Attaches the shared signature through a shadowed SigningInfo.
     */
    private fun signed(info: PackageInfo) = info.apply {
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    }

    /**
     * Lower-case hex SHA-256, the form used by the manifest digests and checked against the
     * .sha256 files.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Puts a manifest and its APK on the server; the installed app is version 1 with the same signer. */
    private fun publish(name: String, versionCode: Long, apkHash: String? = null): String {
        val packageManager = context.packageManager
        // Providers and meta-data are requested so that the FileProvider entry can be patched on
        // the next line.
        val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        // Robolectric reads the FileProvider's meta-data (its paths resource) from the manifest without its value.
        installed.providers!!.single().metaData = Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", R.xml.update_files) }
        // Installs the app again as version 1 with the signature, so every publish starts from the
        // same installed version.
        shadowOf(packageManager).installPackage(signed(installed.apply { longVersionCode = 1 }))
        // The APK body is just text naming the version; its digest becomes the manifest's sha256
        // unless apkHash is given.
        val apk = "APK $versionCode".toByteArray().also { File(updates, "$name.apk").writeBytes(it) }
        // Describes the APK as the published version, for registerArchive to apply once it has
        // been downloaded.
        archive = signed(PackageInfo().apply { packageName = UpdatePolicy.APPLICATION_ID; longVersionCode = versionCode; versionName = "$versionCode.0" })
        // The manifest carries the package id, version, APK URL, and the digests of the APK and
        // the signer; apkHash replaces the APK digest.
        File(updates, "$name.json").writeText(
            JSONObject()
                .put("format", "example.android.update.v1").put("product", "BB")
                .put("version", "$versionCode.0").put("versionCode", versionCode)
                .put("packageName", UpdatePolicy.APPLICATION_ID)
                .put("apkUrl", "https://www.vendor.example/b-software/updates/$name.apk")
                .put("sha256", apkHash ?: hex(apk)).put("signerSha256", hex(signature.toByteArray()))
                .toString(),
        )
        return "https://www.vendor.example/b-software/updates/$name.json"
    }

    /**
     * Polls the updater state until it reaches the given phase.
     */
    private fun waitForPhase(phase: UpdatePhase) = waitUntil { viewModel.updater.state.value.phase == phase }

    @Test
    fun updateIsCheckedAndInstalledAfterABackup() {
        waitIdle()
        click("Einstellungen")
        click("Updateadresse ändern")
        type("Updateadresse des Entwicklers", "https://example.com/update.json")
        click("Updateadresse speichern")
        // The first address is refused with this message; the URL from publish is then accepted.
        waitFor("Bitte die vollständige HTTPS-Updateadresse des Entwicklers eintragen.")
        type("Updateadresse des Entwicklers", publish("bba-neu", 2))
        click("Updateadresse speichern")
        waitFor("Updatequelle gespeichert. Jetzt kann geprüft werden.")
        // The single toggle turns automatic checking off and then on again, and the state follows
        // each click.
        compose.onNode(isToggleable()).performClick()
        assertEquals(false, viewModel.updater.state.value.automaticEnabled)
        compose.onNode(isToggleable()).performClick()
        assertEquals(true, viewModel.updater.state.value.automaticEnabled)

        click("Auf Updates prüfen")
        waitFor("Version 2.0 ist verfügbar. Installation nach deiner Bestätigung.")
        click("Update laden und installieren")
        // Without install permission the flow stops and opens the settings screen for unknown
        // sources.
        waitForPhase(UpdatePhase.INSTALL_PERMISSION)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(compose.activity.application).nextStartedActivity.action)

        // Once permission is granted, the retry makes the backup and starts the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("Installation erlauben …")
        waitFor("Sicherung geprüft. Android wartet auf deine Installationsbestätigung.")
        val installer = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over as a content URI of the app's file provider; the last two path
        // segments are cut off before comparing.
        assertEquals("content://de.example.belegbox.files", installer.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        val state = viewModel.updater.state.value
        // Both backup files must exist, and each needs a .sha256 side file that starts with its
        // digest.
        listOf(state.receiptsPath!!, state.privateRecoveryPath!!).forEach { path ->
            assertTrue(File(path).isFile && File("$path.sha256").readText().startsWith(hex(File(path).readBytes())))
        }
    }

    @Test
    fun checkResults() {
        waitIdle()
        val updater = viewModel.updater
        // Version 1 equals the installed version, so a forced check ends as current.
        updater.setUpdateUrl(publish("bba-gleich", 1))
        updater.check(force = true)
        waitForPhase(UpdatePhase.CURRENT)
        assertEquals("Keine neuere BelegBox-Version verfügbar.", updater.state.value.message)

        // apkHash replaces the APK's own digest, so the check ends with the checksum error below.
        updater.setUpdateUrl(publish("bba-falsch", 3, apkHash = "0".repeat(64)))
        updater.check(force = true)
        waitForPhase(UpdatePhase.ERROR)
        assertEquals(
            "Updateprüfung fehlgeschlagen: Die SHA-256-Prüfsumme der APK stimmt nicht mit dem Updatemanifest überein.",
            updater.state.value.message,
        )
    }

    @Test
    fun checkCanBeCancelled() {
        waitIdle()
        val updater = viewModel.updater
        manifestGate = CountDownLatch(1)
        updater.setUpdateUrl(publish("bba-langsam", 2))
        updater.check(force = true)
        // Waits until the server holds the manifest request, so that cancel reaches a check still
        // in flight.
        assertTrue(manifestRequested.await(10, TimeUnit.SECONDS))
        updater.cancel()
        // The gate is released only after cancelling, so the manifest response arrives late.
        manifestGate!!.countDown()
        waitForPhase(UpdatePhase.CANCELLED)
        // The pause gives a late result time to overwrite the state; the state must still be
        // cancelled, with no version name.
        Thread.sleep(300)
        compose.waitForIdle()
        assertEquals(UpdatePhase.CANCELLED, updater.state.value.phase)
        assertEquals(null, updater.state.value.versionName)
    }
}
