/*
 * Runs a face detection model through TensorFlow Lite. create reads the label lines and the
 * memory-mapped model, sizes a reusable input buffer and pixel array for a square input, and
 * builds the anchors once. detectFaceLandmarks packs a bitmap's RGB values into that buffer, runs
 * the interpreter into a box array and a score array, decodes them against the anchors and prunes
 * the result. The buffer and the pixel array are shared by every call, so calls must not overlap.
 */
package com.ralnonex.tvsdk.tflite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * BlazeFace (front camera) face and landmark detection with TensorFlow Lite.
 */
public class TFLiteFaceLandmarkDetectionModel implements Classifier {
    /**
     * The output arrays are allocated with these sizes, so the model's two outputs must match
     * them.
     */
    private static final int NUM_BOXES = 896;
    private static final int NUM_COORDS = 16;
    private static final float SCORE_THRESHOLD = 0.75f;
    private static final float IOU_THRESHOLD = 0.3f;
    /**
     * Float input maps 0..255 to -1..1: (0 - 127.5) / 127.5 = -1 and (255 - 127.5) / 127.5 = 1.
     */
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;

    private final Vector<String> labels = new Vector<>();
    private int inputSize;
    private boolean isModelQuantized;
    private int[] intValues;
    private ByteBuffer imgData;
    private ArrayList<Anchor> anchors;
    private Interpreter tfLite;

    private TFLiteFaceLandmarkDetectionModel() {
    }

    private static MappedByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        // openFd works only for assets stored uncompressed in the APK, and the mapping stays valid
        // after both streams close.
        try (AssetFileDescriptor fileDescriptor = assets.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY,
                    fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename,
                                    int inputSize, boolean isQuantized) throws IOException {
        TFLiteFaceLandmarkDetectionModel d = new TFLiteFaceLandmarkDetectionModel();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelFilename)))) {
            String line;
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
            }
        }
        d.inputSize = inputSize;
        d.isModelQuantized = isQuantized;
        d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        int numBytesPerChannel = isQuantized ? 1 : 4;
        // Holds one value per RGB channel; with inputSize 128 that is 128*128*3*4 = 196608 bytes
        // for float input, and a quarter of that when quantized.
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * numBytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        d.anchors = new BlazeFaceAnchorGenerator(inputSize, inputSize).getAnchors();
        return d;
    }

    @Override
    public List<FaceLandmarkRecogniton> detectFaceLandmarks(Bitmap bitmap) {
        // The bitmap must be inputSize by inputSize, because intValues holds exactly that many
        // pixels and every entry is copied into the buffer.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Rewinds to position 0, because the buffer keeps its position from the previous call.
        imgData.rewind();
        for (int pixelValue : intValues) {
            // Pixels are packed ARGB, and the alpha byte is dropped.
            int r = (pixelValue >> 16) & 0xFF;
            int g = (pixelValue >> 8) & 0xFF;
            int b = pixelValue & 0xFF;
            if (isModelQuantized) {
                imgData.put((byte) r);
                imgData.put((byte) g);
                imgData.put((byte) b);
            } else {
                imgData.putFloat((r - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((g - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((b - IMAGE_MEAN) / IMAGE_STD);
            }
        }

        float[][][] outputLocations = new float[1][NUM_BOXES][NUM_COORDS];
        float[][][] outputScores = new float[1][NUM_BOXES][1];
        // Index 0 receives the box coordinates and index 1 the scores, in the model's output
        // order.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputScores);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);

        // decodeBoxes gets the first batch of both outputs, the anchors, the labels and
        // SCORE_THRESHOLD; its list then goes through orig_nms with IOU_THRESHOLD.
        ArrayList<FaceLandmarkRecogniton> recognitions = BlazeFaceBoundingBoxLandmarkDecoder.decodeBoxes(
                outputLocations[0], outputScores[0], anchors, labels, NUM_BOXES, inputSize, SCORE_THRESHOLD);
        return BlazeFaceBoundingBoxLandmarkDecoder.orig_nms(recognitions, IOU_THRESHOLD);
    }
}
