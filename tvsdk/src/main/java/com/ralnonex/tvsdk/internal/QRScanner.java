/*
 * Decodes QR codes from camera frames with ZXing. Plane 0 of an android.media.Image is copied and
 * wrapped as a luminance source, then up to four binarize-and-decode passes run in order until one
 * yields a Result. One MultiFormatReader, limited to QR_CODE in the constructor, is shared by
 * every pass and call and is reset after each attempt. Both "no code found" and errors while
 * reading the frame or decoding come back to the caller as null.
 */
package com.ralnonex.tvsdk.internal;

import android.media.Image;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.ralnonex.tvsdk.FaceSDKConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRScanner {
    private Map<DecodeHintType, Object> mHints;
    /**
     * Passed by reference as the POSSIBLE_FORMATS hint, so the reader only looks for QR codes.
     */
    private List<BarcodeFormat> mFormats;
    private MultiFormatReader mQRReader;

    public QRScanner() {
        this.mQRReader = new MultiFormatReader();
        this.mFormats = new ArrayList<BarcodeFormat>();
        this.mFormats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints
                = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, this.mFormats);
        this.mQRReader.setHints(hints);
    }

    /**
     * Returns null when no QR code is found in the frame or reading it fails.
     */
    public Result scanQR(Image image) {
        return doProcess(image);
    }

    private PlanarYUVLuminanceSource buildLuminanceSourceFull(Image image) {
        // Plane 0 is read as the luminance data; the buffer's remaining bytes are copied so the
        // source owns its own array.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] byteData = new byte[buffer.remaining()];
        buffer.get(byteData);

        // rows of the luma plane are rowStride bytes apart, which may exceed the width
        int dataWidth = image.getPlanes()[0].getRowStride();
        int dataHeight = image.getHeight();

        // The stride is the data width and the image width is the crop, so row y starts at y *
        // rowStride and only its first width bytes are read. For example, with width 640 and
        // stride 704, bytes 640 to 703 of each row are skipped; false means no horizontal flip.
        return new PlanarYUVLuminanceSource(byteData, dataWidth, dataHeight, 0, 0,
                image.getWidth(), dataHeight, false);
    }

    /**
     * Catches any Exception, including one thrown if the crop rectangle does not fit the data, and
     * turns it into a null result.
     */
    private Result doProcess(Image image) {
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = this.buildLuminanceSourceFull(image);
            result = this.doScanQR(source);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Tries the hybrid and the global histogram binarizer, each on the normal and the inverted image.
    private Result doScanQR(PlanarYUVLuminanceSource source) {
        Result rawResult = null;
        try {
            BinaryBitmap bitmap;
            // A null source produces no decode attempt and a null result.
            if (source != null) {
                bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    rawResult = mQRReader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } catch (NullPointerException npe) {
                } catch (ArrayIndexOutOfBoundsException aoe) {
                } finally {
                    // Resetting after every attempt, even a failed one, stops reader state from
                    // one pass affecting the next.
                    mQRReader.reset();
                }

                if (rawResult == null) {
                    // The inverted source lets light-on-dark codes decode after the normal pass
                    // fails.
                    LuminanceSource invertedSource = source.invert();
                    bitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                    try {
                        rawResult = mQRReader.decodeWithState(bitmap);
                    } catch (NotFoundException e) {
                        // continue
                    } finally {
                        mQRReader.reset();
                    }
                }

                if (rawResult == null) {
                    // The global histogram binarizer uses one threshold for the whole frame,
                    // unlike the hybrid binarizer's local blocks, so it can succeed where the
                    // first two passes did not.
                    bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                    try {
                        rawResult = mQRReader.decodeWithState(bitmap);
                    } catch (ReaderException re) {
                        // continue
                    } catch (NullPointerException e) {
                    } catch (ArrayIndexOutOfBoundsException e) {
                    } finally {
                        mQRReader.reset();
                    }
                }

                if (rawResult == null) {
                    LuminanceSource invertedSource = source.invert();
                    bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(invertedSource));
                    try {
                        rawResult = mQRReader.decodeWithState(bitmap);
                    } catch (NotFoundException e) {
                        // continue
                    } finally {
                        mQRReader.reset();
                    }
                }
            }
        } catch (RuntimeException re) {
            // Runtime errors are logged and not rethrown, so the caller gets whatever rawResult
            // holds, normally null.
            Log.e(FaceSDKConstants.LOG_TAG, re.toString(), re);
        }
        return rawResult;
    }
}
