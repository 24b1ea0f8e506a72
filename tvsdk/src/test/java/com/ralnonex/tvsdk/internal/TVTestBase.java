package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVSDKCallback;
import com.ralnonex.tvsdk.TVTransactionData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.tensorflow.lite.Interpreter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host app, the user and the camera around the SDK, as a host app joins it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TVTestBase {
    Activity host;
    TrustVisionActivity activity;
    ActivityController<TrustVisionActivity> controller;
    /**
     * One recorder serves every capture in a test. Start calls hand it over as their callback.
     */
    final Recorder callback = new Recorder();

    /**
     * Keeps only the latest answer of each kind and never clears them. A later success leaves an
     * earlier error in place, so read each field right after the call that set it.
     */
    static class Recorder implements TVCapturingCallBack {
        TVDetectionResult result;
        TVDetectionError error;
        boolean canceled;

        @Override
        public void onSuccess(TVDetectionResult result) {
            this.result = result;
        }

        @Override
        public void onError(TVDetectionError error) {
            this.error = error;
        }

        @Override
        public void onCanceled() {
            canceled = true;
        }
    }

    @Before
    public void setUpHost() {
        // AsyncTasks run at once on the calling thread, so an SDK or API call has answered before
        // it returns. answer() and upload() read their result straight after the call and depend
        // on this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // SDK state lives in statics that outlive a test. Each test starts from a reset API with
        // no client settings, as before init.
        TVApi.reset();
        TVAppState.getInstance().clientSettings = null;
        // This is the host app's activity. Init gets it as the context, and the SDK's screens are
        // started from it.
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Drops detector outputs a test queued but never used, so they cannot reach the next test.
        Interpreter.setNextOutputs(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    void initSdk() {
        // No language is given (null), and any init error fails the test at once.
        TrustVisionSDK.init(host, "http://localhost:8080", "key-id", "key-secret", null,
                new TrustVisionSDK.TVInitializeListener() {
                    @Override
                    public void onInitSuccess() {
                    }

                    @Override
                    public void onInitError(TVDetectionError error) {
                        fail(error.getErrorDescription());
                    }
                });
    }

    /** Runs the call and gives what it handed its callback: the result, or the error. */
    static <T> Object answer(java.util.function.Consumer<TVSDKCallback<T>> call) {
        Object[] answer = new Object[1];
        call.accept(new TVSDKCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer[0] = result;
            }

            @Override
            public void onError(TVDetectionError error) {
                answer[0] = error;
            }
        });
        // Stays null if the callback was not called before the call returned.
        return answer[0];
    }

    String startTransaction() {
        return ((TVTransactionData) TVTestBase.<TVTransactionData>answer(
                cb -> TrustVisionSDK.startTransaction(null, cb))).getTransactionId();
    }

    /** Uploads the bitmap as the SDK does; gives the new image id. */
    static String upload(Bitmap bitmap) {
        final String[] id = new String[1];
        TVApiUtils.uploadImage(bitmap, "test", null, new TVCallback<TVUploadImageResponse>() {
            @Override
            public void onSuccess(TVUploadImageResponse data) {
                id[0] = data.getImageId();
            }

            @Override
            public void onError(List<TVApiError> errors) {
                // Only the first error's message is reported.
                fail(errors.get(0).getMessage());
            }
        });
        // Runs what the upload posted to the main looper before the id is read. The id stays null
        // if no success arrived.
        idle();
        return id[0];
    }

    static TVCardType cardType(String id) {
        for (TVCardType type : TrustVisionSDK.getCardTypes()) {
            if (type.getCardId().equals(id)) {
                return type;
            }
        }
        // Fails naming the id when it is unknown, or when the list is empty because init has not
        // run.
        throw new AssertionError(id);
    }

    /** The phone's accelerometer and magnetometer: added before the screen that reads them starts. */
    static void addMotionSensors() {
        // tilt() looks these sensors up with getDefaultSensor, so call this before tilt().
        ShadowSensorManager sensors = shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** The sensors report the gravity along the phone's x, y and z axes, in a magnetic field. */
    static void tilt(float x, float y, float z) {
        SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        // Every call sends the same magnetic field first, then the gravity. Only the accelerometer
        // values vary.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{0, 22, -40}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    static void addCamera(String id, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** The TrustVisionActivity that the host's last start opened, with the camera permission granted. */
    TrustVisionActivity launch() {
        // Granted before setup, so the screen finds the permission already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // getNextStartedActivity takes the intent off the host's queue, so launch once per start
        // call.
        controller = Robolectric.buildActivity(TrustVisionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        activity = controller.get();
        // setup() brings the activity to resumed. idle() then runs what that posted, and the first
        // frame.
        idle();
        return activity;
    }

    static Fragment screen(TrustVisionActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Runs what is due, and the next frame (a paused Choreographer draws only as the clock moves). */
    static void idle() {
        idleFor(50);
    }

    /** Lets the time pass in steps of at most 50 ms, running what falls due (and the frames) on the way. */
    static void idleFor(long millis) {
        // Nothing happens for zero or negative millis. For example, 120 ms passes as 50, 50, 20.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** Waits for the activity's finishing timer (a real thread), then runs what it posted. */
    static void awaitFinish() throws InterruptedException {
        idleFor(200);
        // Wall time, not looper time: the sleep must outlast the timer's delay. Each test calling
        // this takes over a second.
        Thread.sleep(800);
        idleFor(200);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The user takes a picture of a card, with a QR code of the text in its middle (if any text): the back
     * camera delivers a landscape capture twice the preview's size.
     */
    void captureCard(String qrText) throws WriterException {
        IDDetectorFragment fragment = (IDDetectorFragment) screen(activity);
        // The shutter is pressed first, then the capture goes straight to the view's listener.
        activity.findViewById(R.id.camera_button).performClick();
        // Width and height swap and double: a 480 x 800 preview gives a 1600 x 960 capture. The
        // view must be laid out, since a zero size makes createBitmap throw.
        Bitmap capture = picture(2 * fragment.mCameraView.getHeight(), 2 * fragment.mCameraView.getWidth(), Color.WHITE);
        if (qrText != null) {
            // The code is 160 x 160 pixels, so the capture must be at least that on both sides.
            withCode(capture, new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 160, 160));
        }
        fragment.mCameraView.mListener.onCapturedImage(capture);
        idle();
    }

    /** The picture with the code (a QR code, a barcode) drawn in its middle. */
    static Bitmap withCode(Bitmap picture, BitMatrix code) {
        // The code must fit inside the picture. A larger code gives a negative offset and setPixel
        // throws. A 160-wide code in a 960-wide picture starts at x = 400.
        int left = (picture.getWidth() - code.getWidth()) / 2;
        int top = (picture.getHeight() - code.getHeight()) / 2;
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                picture.setPixel(left + x, top + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    void confirm() {
        activity.findViewById(R.id.ib_confirm).performClick();
        idle();
    }

    CameraViewEventListener selfieCamera() {
        return ((FaceDetectorFragment) screen(activity)).mCameraView.mListener;
    }

    /** The front camera delivers a frame that the detector sees as these faces. */
    void show(int color, float[] landmarks, float[]... faces) {
        show(picture(640, 480, color), landmarks, faces);
    }

    void show(Bitmap picture, float[] landmarks, float[]... faces) {
        // The faces are queued before the frame arrives, so the detector's run on this frame
        // returns them.
        faces(landmarks, faces);
        idleFor(250);
        selfieCamera().onBufferReady(frame(picture));
        idle();
    }

    /** The front camera delivers a picture at each tick of the capture countdown; then confirmation shows. */
    void captureSelfie(Bitmap... pictures) {
        for (Bitmap picture : pictures) {
            // One picture per second of countdown. The extra 1.5 s lets the confirmation screen
            // come up, and the assertion fails if it has not.
            selfieCamera().onCapturedImage(picture);
            idleFor(1000);
        }
        idleFor(1500);
        assertTrue(screen(activity) instanceof FaceConfirmationFragment);
    }

    /** Landmarks of a face looking straight ahead: eyes, nose, mouth, ears (128 x 128 detector input). */
    static final float[] NEUTRAL = {52, 56, 76, 56, 64, 66, 64, 80, 40, 60, 88, 60};
    /** A face of a good size in the middle: centre x, y and size. */
    static final float[] GOOD_FACE = {64, 64, 64};

    /**
     * Sets what the TensorFlow Lite stand-in's next runs return: BlazeFace outputs with a face of the
     * given size centred at each (x, y), all with these landmarks relative to the first face.
     */
    static void faces(float[] landmarks, float[]... centreAndSize) {
        // 896 anchors with 16 values each: box x, y, width and height, then six landmark x, y
        // pairs. Anchors left unset keep raw score 0, which is sigmoid 0.5.
        float[][][] boxes = new float[1][896][16];
        float[][][] scores = new float[1][896][1];
        for (float[] face : centreAndSize) {
            // Each face goes to the first of the two anchors of its 8-pixel cell on the 16 x 16
            // grid. Centres must lie in 0..127, and two faces in one cell overwrite each other.
            // For example, centre (64, 64) gives cell (8, 8), anchor 272, anchor centre (68, 68)
            // and box offset (-4, -4).
            int cellX = (int) (face[0] / 8);
            int cellY = (int) (face[1] / 8);
            int anchor = (cellY * 16 + cellX) * 2;
            float anchorX = cellX * 8 + 4;
            float anchorY = cellY * 8 + 4;
            boxes[0][anchor][0] = face[0] - anchorX;
            boxes[0][anchor][1] = face[1] - anchorY;
            boxes[0][anchor][2] = face[2];
            boxes[0][anchor][3] = face[2];
            // Landmarks are offset from each face's own anchor, so every face decodes to the same
            // absolute landmarks.
            for (int i = 0; i < 12; i += 2) {
                boxes[0][anchor][4 + i] = landmarks[i] - anchorX;
                boxes[0][anchor][5 + i] = landmarks[i + 1] - anchorY;
            }
            // A raw score of 10 gives a confidence of about 0.99995.
            scores[0][anchor][0] = 10;
        }
        Map<Integer, Object> outputs = new HashMap<>();
        // Keys are output tensor indices: 0 for boxes, 1 for scores.
        outputs.put(0, boxes);
        outputs.put(1, scores);
        Interpreter.setNextOutputs(outputs);
    }

    static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A YUV_420_888 camera frame of the bitmap, as a camera delivers it. */
    static Image frame(Bitmap bitmap) {
        return frame(bitmap, 0);
    }

    /** The frame with its luma rows padded to a longer row stride, as many cameras deliver them. */
    static Image frame(Bitmap bitmap, int rowPadding) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Luma rows take width + rowPadding bytes. The chroma planes are a quarter size, so width
        // and height must be even; odd sizes overflow the chroma buffers.
        final ByteBuffer y = ByteBuffer.allocate((width + rowPadding) * height);
        final ByteBuffer u = ByteBuffer.allocate(width * height / 4);
        final ByteBuffer v = ByteBuffer.allocate(width * height / 4);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = bitmap.getPixel(col, row);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                // Integer RGB to YUV. White (255, 255, 255) gives luma 235 and chroma 128, and
                // black gives luma 16. Stored as bytes, so values over 127 read back negative
                // unless masked with 0xFF.
                y.put((byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // One chroma sample per 2 x 2 block, taken from its top-left pixel.
                if (row % 2 == 0 && col % 2 == 0) {
                    u.put((byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put((byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
            // Jumps past the padding, which stays zero. After the last row the position equals the
            // capacity.
            y.position((row + 1) * (width + rowPadding));
        }
        // Pixel stride 1 means three separate planes with no interleaved chroma. Chroma rows are
        // width / 2 bytes with no padding.
        final Image.Plane[] planes = {plane(y, width + rowPadding, 1), plane(u, width / 2, 1), plane(v, width / 2, 1)};
        return new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                // Timestamp, transform and scaling mode are all 0. close() does nothing, so the
                // frame can still be read after it.
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return planes;
            }

            @Override
            public void close() {
            }
        };
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        // Rewound so reading starts at the first byte, not where the writes ended.
        buffer.rewind();
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                // Each caller gets its own position and limit over the same bytes, so one reader
                // cannot move another's position.
                return buffer.duplicate();
            }
        };
    }
}
