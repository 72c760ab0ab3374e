package de.lorsadex.app

import java.io.File

class BackupFileByModifiedDesc : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Arguments are swapped, so the newest file sorts first.
        return compareValues(b.lastModified(), a.lastModified())
    }
}
