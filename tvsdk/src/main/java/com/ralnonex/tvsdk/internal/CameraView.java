/*
 * Runs one Camera2 camera inside a view. startCamera picks the first camera facing the chosen
 * side, sizes frames within the maximum buffer size, creates an ImageReader and opens the device.
 * Once open, a capture session feeds the reader and, when its surface exists, the on-screen
 * TextureView. A repeating preview request then delivers frames, and onFrame turns each into the
 * picture takePicture asked for or passes it to the listener. All callbacks run on the main
 * looper; side, size and format setters take effect at the next startCamera.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.ralnonex.tvsdk.TVSDKUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 preview: shows the camera of the chosen side and hands its frames (ImageReader) to the
 * listener; a picture is the next frame as a bitmap.
 */
public class CameraView extends FrameLayout {
    private final TextureView mTextureView;
    /**
     * Camera, session and frame callbacks are all posted to the main looper, so the fields below
     * change on that thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraSide mCameraSide = CameraSide.BACK;
    /**
     * When true the texture fills this view; when false onMeasure letterboxes it to the frame
     * ratio.
     */
    private boolean isStretchToFill = true;
    private int mCameraMode;
    private boolean isOnPreviewFrame = true;
    /**
     * Upper bounds for the frame size that chooseSize picks, read at each startCamera.
     */
    private int mMaxBufferWidth = 640;
    private int mMaxBufferHeight = 480;
    /**
     * The picture path decodes frames with TVSDKUtil.convertYUV, which reads three planes, so
     * takePicture relies on this staying YUV_420_888.
     */
    private int mImageFormat = ImageFormat.YUV_420_888;
    CameraViewEventListener mListener;

    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    /**
     * Volatile so that a request made on another thread is seen by the next frame callback.
     */
    private volatile boolean isTakingPicture;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // If the camera opened before the texture existed, its session has only the reader
                // surface, and rebuilding adds the preview. If the camera is not open yet,
                // onOpened builds the session with the texture.
                if (mCamera != null) {
                    createSession();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    void setCameraSide(CameraSide side) {
        mCameraSide = side;
    }

    void setStretchToFill(boolean stretchToFill) {
        isStretchToFill = stretchToFill;
    }

    void setCameraMode(int cameraMode) {
        mCameraMode = cameraMode;
    }

    void setOnPreviewFrame(boolean onPreviewFrame) {
        isOnPreviewFrame = onPreviewFrame;
    }

    void setCameraMaxBufferWidth(int width) {
        mMaxBufferWidth = width;
    }

    void setCameraMaxBufferHeight(int height) {
        mMaxBufferHeight = height;
    }

    void setImageFormat(int imageFormat) {
        mImageFormat = imageFormat;
    }

    void setBufferListener(CameraViewEventListener listener) {
        mListener = listener;
    }

    /** The size of the frames. */
    Size getPreviewSize() {
        return mPreviewSize;
    }

    /** The size of the preview on the screen. */
    Size getCameraSize() {
        return new Size(mTextureView.getWidth(), mTextureView.getHeight());
    }

    /**
     * Needs a listener set through setBufferListener first, since the no-camera case and every
     * failure call it.
     */
    void startCamera() {
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = findCamera(manager);
            if (cameraId == null) {
                mListener.onCameraError("No " + mCameraSide + " camera");
                return;
            }
            // The reader's frames have exactly this size, so it must be chosen first; the reader
            // holds at most two images.
            mPreviewSize = chooseSize(manager.getCameraCharacteristics(cameraId));
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), mImageFormat, 2);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    onFrame(reader);
                }
            }, mHandler);
            // mPreviewSize is now known, so a new measure pass can apply the frame ratio when
            // stretching is off.
            requestLayout();
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCamera = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and forgotten without telling the listener; a later
                    // onSurfaceTextureAvailable then finds no camera and does nothing.
                    camera.close();
                    mCamera = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    mCamera = null;
                    mListener.onCameraError("Camera error " + error);
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            // A missing camera permission (SecurityException from openCamera) and an inaccessible
            // camera both end here, reported by message.
            mListener.onCameraError(e.getMessage());
        }
    }

    /**
     * Releases session, device, reader and preview surface, each only if present, so calling it
     * twice or before startCamera does nothing extra.
     */
    void stopCamera() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        releasePreviewSurface();
    }

    private void releasePreviewSurface() {
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * A full restart: the new side may choose a different frame size, so reader and session are
     * rebuilt rather than reused.
     */
    void switchMode(CameraSide side) {
        stopCamera();
        mCameraSide = side;
        startCamera();
    }

    /**
     * Only marks the request; the next frame to arrive becomes the picture and reaches
     * onCapturedImage on the main thread.
     */
    void takePicture() {
        isTakingPicture = true;
    }

    /**
     * Returns the first listed camera whose lens faces the chosen side; cameras reporting no
     * facing are skipped, and null means none matched.
     */
    private String findCamera(CameraManager manager) throws CameraAccessException {
        int facing = mCameraSide == CameraSide.FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : manager.getCameraIdList()) {
            Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        return null;
    }

    /** The largest output size within the maximum buffer size; the maximum when the camera lists none. */
    private Size chooseSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size best = null;
        Size[] sizes = map == null ? null : map.getOutputSizes(mImageFormat);
        if (sizes != null) {
            for (Size size : sizes) {
                // With a 640x480 maximum and sizes 1280x720, 640x480 and 352x288, the first is too
                // wide and 640x480 has the larger area; equal areas keep the earlier size.
                if (size.getWidth() <= mMaxBufferWidth && size.getHeight() <= mMaxBufferHeight
                        && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
        }
        return best != null ? best : new Size(mMaxBufferWidth, mMaxBufferHeight);
    }

    private void createSession() {
        try {
            // Replaces the previous session, which happens when the texture appears after the
            // camera opened.
            if (mSession != null) {
                mSession.close();
            }
            final List<Surface> surfaces = new ArrayList<>();
            surfaces.add(mImageReader.getSurface());
            if (mTextureView.isAvailable()) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                // The texture buffer takes the frame size so the preview shows the same frames the
                // listener gets.
                texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                releasePreviewSurface();
                mPreviewSurface = new Surface(texture);
                surfaces.add(mPreviewSurface);
            }
            // Remembers the device this session is for; if stopCamera or switchMode cleared or
            // replaced mCamera before configuration finished, onConfigured ignores the session.
            final CameraDevice camera = mCamera;
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (mCamera != camera) {
                        return;
                    }
                    mSession = session;
                    try {
                        // Every session surface is a target, so one repeating request feeds both
                        // the reader and the preview.
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            request.addTarget(surface);
                        }
                        session.setRepeatingRequest(request.build(), null, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        mListener.onCameraError(e.getMessage());
                        return;
                    }
                    mListener.onPreviewReady();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    mListener.onCameraError("Camera configuration failed");
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            mListener.onCameraError(e.getMessage());
        }
    }

    private void onFrame(ImageReader reader) {
        // Takes the newest frame and drops older ones; null when none is waiting.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // A pending picture takes priority: that frame goes only to onCapturedImage, as an
            // ARGB bitmap of the frame's size.
            if (isTakingPicture) {
                isTakingPicture = false;
                mListener.onCapturedImage(Bitmap.createBitmap(TVSDKUtil.convertYUV(image),
                        image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
            } else if (isOnPreviewFrame) {
                // The image is closed as soon as this call returns, so the listener must finish
                // reading it inside the call.
                mListener.onBufferReady(image);
            }
        } finally {
            // Closing frees one of the reader's two slots; frames left open would stop new ones
            // from arriving.
            image.close();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In stretch mode the FrameLayout measure stands; before startCamera there is no frame
        // size to keep.
        if (isStretchToFill || mPreviewSize == null) {
            return;
        }
        // Keep the frame's ratio (the preview is turned to portrait), letterboxed in this view.
        float ratio = (float) mPreviewSize.getHeight() / mPreviewSize.getWidth();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A 640x480 frame gives a ratio of 0.75, so a 1080x1920 view yields 1080 / 0.75 = 1440,
        // which fits. The texture becomes 1080x1440, and Gravity.CENTER centres it.
        if (width / ratio > height) {
            width = (int) (height * ratio);
        } else {
            height = (int) (width / ratio);
        }
        mTextureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
