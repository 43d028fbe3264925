/*
 * Renders text as a square QR code bitmap with ZXing, turning each set module of the BitMatrix
 * into a black pixel and every other one white. On failure it logs and returns null, so callers
 * must check the result.
 */
package com.lanrivik.myapplication1;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码生成工具类（ZXing）
 */
public class QRCodeGenerator {
    private static final String TAG = "QRCodeGenerator";

    /**
     * 生成二维码图片，失败时返回 null
     */
    public static Bitmap generateQRCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // The bitmap takes its dimensions from the matrix rather than from size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major layout: the pixel for column x of row y sits at y * width + x, the
                    // order createBitmap expects.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "生成二维码失败", e);
            return null;
        }
    }
}
