/*
 * Checks the update rules: when a check is due, which download addresses are allowed, how strictly
 * a manifest is parsed and when an offered version counts as newer. Times, URIs and hash sets are
 * passed in as arguments, and refusals are compared by their exact German message.
 */
package de.lorsadex.app.domain

import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val day = UpdatePolicy.CHECK_INTERVAL_MS
    /**
     * 64 hex characters, the length of a SHA-256 digest.
     */
    private val hash = "a".repeat(64)

    @Test
    fun checksAreDueOncePerDayAndNotRightAfterAFailure() {
        val now = 10 * day
        // The first flag makes a check due even right after one; with both flags false none is.
        assertTrue(UpdatePolicy.shouldCheck(true, false, now, now, now))
        assertFalse(UpdatePolicy.shouldCheck(false, false, now, 0, 0))
        assertTrue(UpdatePolicy.shouldCheck(false, true, now, 0, 0))
        // 1 ms short of a full interval since the last check is not due; exactly one interval is.
        assertFalse(UpdatePolicy.shouldCheck(false, true, now, now - day + 1, 0))
        assertTrue(UpdatePolicy.shouldCheck(false, true, now, now - day, 0))
        // A failure 1000 ms ago blocks the check, while a last-check time in the future does not.
        assertFalse(UpdatePolicy.shouldCheck(false, true, now, 0, now - 1000))
        assertTrue(UpdatePolicy.shouldCheck(false, true, now, now + 1000, 0))
    }

    @Test
    fun onlyTheMakersUpdateFolderIsAllowed() {
        assertTrue(UpdatePolicy.isAllowedDownload(URI(UpdatePolicy.DEFAULT_MANIFEST_URL)))
        // Plain HTTP, another host, another port, another folder and user info in the address are
        // each refused.
        listOf(
            "http://www.vendor.example/b-software/updates/bba.json",
            "https://evil.example/b-software/updates/bba.json",
            "https://www.vendor.example:8443/b-software/updates/bba.json",
            "https://www.vendor.example/other/bba.json",
            "https://user@www.vendor.example/b-software/updates/bba.json",
        ).forEach { assertFalse(it, UpdatePolicy.isAllowedDownload(URI(it))) }
        // Passing a required path makes the check refuse the example download address.
        assertFalse(UpdatePolicy.isAllowedDownload(URI(UpdatePolicy.EXAMPLE_DOWNLOAD_URL), "/b-software/updates/bba.json"))
        assertEquals(URI(UpdatePolicy.EXAMPLE_DOWNLOAD_URL), UpdatePolicy.validatedSource(" ${UpdatePolicy.EXAMPLE_DOWNLOAD_URL} "))
        // Surrounding spaces are trimmed, but a query string is refused.
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validatedSource(UpdatePolicy.DEFAULT_MANIFEST_URL + "?x=1") }
    }

    /**
     * A manifest that parses; its upper-case sha256 shows that case is ignored, as the parsed
     * value equals the lower-case hash.
     */
    private fun manifest() = JSONObject()
        .put("format", "example.android.update.v1").put("product", "BB").put("version", "2.0").put("versionCode", 2)
        .put("packageName", UpdatePolicy.APPLICATION_ID).put("apkUrl", UpdatePolicy.EXAMPLE_DOWNLOAD_URL)
        .put("sha256", hash.uppercase()).put("signerSha256", hash)

    /**
     * Applies one change to a fresh valid manifest and returns the refusal's message.
     */
    private fun refusal(change: JSONObject.() -> Unit) =
        assertThrows(Exception::class.java) { UpdatePolicy.parseManifest(manifest().apply(change).toString()) }.message

    @Test
    fun manifestIsReadStrictly() {
        val parsed = UpdatePolicy.parseManifest(manifest().toString())
        assertEquals(2L to hash, parsed.versionCode to parsed.sha256)
        assertEquals("Das Updatemanifest gehört nicht zu BelegBox.", refusal { put("product", "XX") })
        // The version code must be a JSON integer, not a string.
        assertEquals("Das Updatemanifest enthält keinen ganzzahligen Android-Versionscode.", refusal { put("versionCode", "2") })
        assertEquals("Das Updatemanifest nennt eine andere App.", refusal { put("packageName", "com.other") })
        assertEquals("Das Updatemanifest enthält keine APK-Adresse.", refusal { put("apkUrl", UpdatePolicy.DEFAULT_MANIFEST_URL) })
        assertEquals("Im Updatemanifest fehlt eine gültige SHA-256-Prüfsumme.", refusal { put("sha256", "abc") })
    }

    @Test
    fun onlyANewerVersionWithTheSameSignerCounts() {
        val id = UpdatePolicy.APPLICATION_ID
        // True only when the third argument is below the fourth; unequal or empty signer sets and
        // a different package name throw instead of returning false.
        assertTrue(UpdatePolicy.hasNewerVersion(id, id, 1, 2, setOf(hash), setOf(hash)))
        assertFalse(UpdatePolicy.hasNewerVersion(id, id, 2, 2, setOf(hash), setOf(hash)))
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.hasNewerVersion(id, id, 1, 2, setOf(hash), setOf("b".repeat(64))) }
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.hasNewerVersion(id, id, 1, 2, emptySet(), emptySet()) }
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.hasNewerVersion(id, "com.other", 1, 2, setOf(hash), setOf(hash)) }
    }
}
