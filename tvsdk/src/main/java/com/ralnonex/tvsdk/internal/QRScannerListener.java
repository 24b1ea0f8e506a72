/*
 * Callback that receives the ZXing Result once a QR code is decoded.
 */
package com.ralnonex.tvsdk.internal;

import com.google.zxing.Result;

public interface QRScannerListener {
    void onDetectedQRResult(Result rawResult);
}
