/*
 * Stateless static helpers for the SDK's images and geometry. They flip, rotate, centre-crop and
 * resize bitmaps through Bitmap.createBitmap, and convert a YUV camera frame to ARGB pixels. They
 * also measure distances between points and to lines kept in LineF's a*x + b*y + c = 0 form, and
 * encode PNG to a byte array or to a file in the app's files directory.
 */
package com.ralnonex.tvsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TVSDKUtil {

    /** Mirrors a front camera picture so that it shows as the user sees himself. */
    public static Bitmap flipFacingBitmap(Bitmap bitmap) {
        return flipHorizontally(bitmap);
    }

    public static Bitmap flipHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors about the left edge; createBitmap moves the result back into
        // view, so the output keeps the input's size.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // createBitmap sizes the output to the rotated bounds, so 90 or 270 degrees swap the
        // sides: a 640x480 bitmap comes back 480x640.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap cropCenterSquare(Bitmap bitmap) {
        // The shorter side sets the square; for 640x480 the crop starts at x = 80, y = 0 and is
        // 480x480.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** Scales the bitmap to fit within maxWidth x maxHeight, keeping its ratio; always a new bitmap. */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio makes both sides fit, and a bitmap smaller than the limits is
        // enlarged; for 1280x720 into 640x640 the scale is min(0.5, 0.889) = 0.5, giving 640x360.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Rounding never drops a side to 0, which createScaledBitmap would reject.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can hand back its input when the size is unchanged, and the mutable
        // copy keeps the result apart from the caller's bitmap.
        return resized == bitmap ? bitmap.copy(bitmap.getConfig(), true) : resized;
    }

    /** Converts a YUV_420_888 image to ARGB pixels. */
    public static int[] convertYUV(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // One chroma sample covers a 2x2 block of pixels, and the strides let one loop
                // read both planar and interleaved chroma. For x = 3, y = 5, a row stride of 320
                // and a pixel stride of 2, the index is 2 * 320 + 1 * 2 = 642.
                int uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                int luma = (yBuffer.get(y * yRowStride + x * yPixelStride) & 0xff) - 16;
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                // Integer arithmetic with coefficients scaled by 1024, so each channel carries 10
                // fractional bits; luma below 16 counts as black.
                int y1192 = 1192 * Math.max(luma, 0);
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each 8-bit channel sits in bits 10 to 17. Shifting left 6 puts red at bits 16 to
                // 23, right 2 puts green at 8 to 15 and right 10 puts blue at 0 to 7, under an
                // opaque alpha.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, the largest 8-bit value with its 10 fractional bits, so the shifts
        // above never spill into a neighbouring channel.
        return Math.min(Math.max(value, 0), 262143);
    }

    /** Whether the inner rectangle's centre lies in the middle half of the outer one. */
    public static boolean isContainsRect(RectF outer, RectF inner) {
        RectF middle = new RectF(outer);
        // Insetting by a quarter of each side on both ends leaves the middle half: a 400x800 outer
        // rectangle gives 100..300 by 200..600, whose right and bottom edges count as outside.
        middle.inset(outer.width() / 4, outer.height() / 4);
        return middle.contains(inner.centerX(), inner.centerY());
    }

    public static LineF linefrom2Points(PointF p1, PointF p2) {
        // Both points satisfy a*x + b*y + c = 0: from (0, 0) to (2, 2) this gives 2x - 2y + 0 = 0.
        return new LineF(p2.y - p1.y, p1.x - p2.x, p2.x * p1.y - p1.x * p2.y);
    }

    public static float distance(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    public static float distance(PointF point, LineF line) {
        // |a*x + b*y + c| / sqrt(a^2 + b^2) needs no normalised coefficients; a line built from
        // two equal points has a = b = c = 0 and gives NaN.
        return (float) (Math.abs(line.a * point.x + line.b * point.y + line.c) / Math.hypot(line.a, line.b));
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /** Saves the bitmap as a file in the app's files directory; returns its path, null for no bitmap. */
    public static String saveToInternalStorage(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        // An existing file of that name is overwritten.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(FaceSDKConstants.LOG_TAG, e.getMessage(), e);
            return null;
        }
        return file.getAbsolutePath();
    }

    public static boolean deleteImage(Context context, String fileName) {
        // False when the file does not exist or cannot be deleted.
        return new File(context.getFilesDir(), fileName).delete();
    }
}
