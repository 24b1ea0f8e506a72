package com.ralnonex.tvsdk.tflite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A face detector that finds faces and their landmarks in a bitmap.
 */
public interface Classifier {
    List<FaceLandmarkRecogniton> detectFaceLandmarks(Bitmap bitmap);

    /**
     * A detected object: its id, label, confidence and location in the input bitmap.
     */
    class Recognition {
        private final String id;
        private final String title;
        /**
         * The decoders fill this with the sigmoid score, always in 0..1.
         */
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        /**
         * Returns a copy, so changing the result leaves the stored rectangle untouched.
         */
        public RectF getLocation() {
            return new RectF(location);
        }
    }

    /**
     * A detected face with its 6 landmarks: eyes, nose, mouth and ears.
     */
    class FaceLandmarkRecogniton {
        private final Recognition face;
        private final PointF[] landmarks;

        public FaceLandmarkRecogniton(Recognition face, PointF[] landmarks) {
            this.face = face;
            // The array is kept as passed, not copied.
            this.landmarks = landmarks;
        }

        public Recognition getFace() {
            return face;
        }

        /**
         * Returns the stored array itself, so writes through it change this recognition.
         */
        public PointF[] getLandmarks() {
            return landmarks;
        }
    }
}
