/*
 * Renders text as a square QR code bitmap using ZXing, one pixel per matrix cell.
 */
package com.rensatro.tklive.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtils {

    /** A size x size black-on-white QR code of text. */
    @JvmStatic
    fun createQrCode(text: String, size: Int): Bitmap {
        // Encodes the text as UTF-8 and asks for a quiet zone of one module around the code.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        // Index it maps to column it % size and row it / size; with size 3, index 5 is x 2, y 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
