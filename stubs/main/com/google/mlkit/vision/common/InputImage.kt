// Stand-in for Google ML Kit's InputImage (ML Kit runs only on a device): holds the bitmap that
// TextRecognizer reads. Only the members that the app calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
