package de.lorsadex.app

import java.io.File

class BackupFileByModifiedDesc<T> : Comparator<File> {
    override fun compare(a: File?, b: File?): Int {
        // Arguments are swapped, so the newest file sorts first; null files throw.
        return compareValues(b!!.lastModified(), a!!.lastModified())
    }
}
