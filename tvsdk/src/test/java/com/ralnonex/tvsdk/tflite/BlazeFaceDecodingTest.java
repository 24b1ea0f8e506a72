/*
 * Checks BlazeFace post-processing for a 128 x 128 input: the anchor grid, the decoding of raw box
 * and score outputs into pixel boxes and landmarks, and non-maximum suppression. Anchors from
 * BlazeFaceAnchorGenerator feed decodeBoxes, whose FaceLandmarkRecogniton results are the kind
 * orig_nms filters. Expected values are worked out by hand from anchor centres and raw offsets.
 */
package com.ralnonex.tvsdk.tflite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class BlazeFaceDecodingTest {
    /**
     * Tolerance for both the float positions and the sigmoid confidence.
     */
    private static final float EPS = 1e-3f;

    @Test
    public void anchorsCoverBothGridsAtTheirCellCentres() {
        ArrayList<Anchor> anchors = new BlazeFaceAnchorGenerator(128, 128).getAnchors();

        // 896 = 16 x 16 x 2 from stride 8, plus 8 x 8 x 6 from the stride-16 grid. Anchors run
        // cell by cell along a row and then row by row, with a cell's anchors adjacent. So index 2
        // is the first anchor of the second cell, and index 32 is the first anchor of the second
        // row.
        assertEquals(896, anchors.size());
        // stride 8: 16 x 16 cells, 2 anchors each
        assertEquals(0.5f / 16, anchors.get(0).x_center, EPS);
        assertEquals(1.5f / 16, anchors.get(2).x_center, EPS);
        assertEquals(1.5f / 16, anchors.get(32).y_center, EPS);
        // strides 16 share one 8 x 8 grid, 6 anchors a cell
        assertEquals(0.5f / 8, anchors.get(512).x_center, EPS);
        assertEquals(0.5f / 8, anchors.get(517).y_center, EPS);
        assertEquals(1.5f / 8, anchors.get(518).x_center, EPS);
        assertEquals(7.5f / 8, anchors.get(895).y_center, EPS);
    }

    @Test
    public void decodeBoxesPlacesBoxAndLandmarksAroundTheAnchorAndDropsLowScores() {
        ArrayList<Anchor> anchors = new BlazeFaceAnchorGenerator(128, 128).getAnchors();
        float[][] boxes = new float[896][16];
        float[][] scores = new float[896][1];
        // Row 8, column 8, first anchor: its centre is 8.5 / 16 x 128 = 68 on both axes.
        int face = (8 * 16 + 8) * 2; // anchor centred at (68, 68)
        // Offsets are in pixels from the anchor centre. The box centre is (68 + 4, 68 - 4) = (72,
        // 64), with width 40 and height 48, followed by six landmark x, y pairs.
        boxes[face] = new float[]{4, -4, 40, 48, -10, -12, 10, -12, 0, 0, 0, 12, -20, -4, 20, -4};
        // Logit 5 gives a sigmoid of about 0.993, above the 0.75 threshold. Untouched anchors have
        // logit 0, a sigmoid of 0.5, and are dropped as well.
        scores[face][0] = 5f;
        scores[0][0] = 1f; // sigmoid 0.73: under the threshold

        ArrayList<Classifier.FaceLandmarkRecogniton> faces = BlazeFaceBoundingBoxLandmarkDecoder.decodeBoxes(
                boxes, scores, anchors, new Vector<>(Arrays.asList("face")), 896, 128, 0.75f);

        assertEquals(1, faces.size());
        Classifier.Recognition box = faces.get(0).getFace();
        assertEquals("face", box.getTitle());
        assertEquals(1 / (1 + Math.exp(-5)), box.getConfidence(), EPS);
        RectF location = box.getLocation();
        // Box edges are 72 ± 40 / 2 horizontally and 64 ± 48 / 2 vertically.
        assertEquals(52, location.left, EPS);
        assertEquals(40, location.top, EPS);
        assertEquals(92, location.right, EPS);
        assertEquals(88, location.bottom, EPS);
        PointF[] landmarks = faces.get(0).getLandmarks();
        assertEquals(6, landmarks.length);
        // Landmarks are placed from the anchor centre (68, 68): pair 0 (-10, -12) gives (58, 56),
        // pair 3 (0, 12) gives (68, 80), and pair 5 (20, -4) gives (88, 64).
        assertEquals(58, landmarks[0].x, EPS);
        assertEquals(56, landmarks[0].y, EPS);
        assertEquals(68, landmarks[3].x, EPS);
        assertEquals(80, landmarks[3].y, EPS);
        assertEquals(88, landmarks[5].x, EPS);
        assertEquals(64, landmarks[5].y, EPS);
    }

    @Test
    public void origNmsKeepsTheBestOfOverlappingFacesAndFacesFarApart() {
        Classifier.FaceLandmarkRecogniton weaker = face(0.8f, new RectF(0, 0, 10, 10));
        Classifier.FaceLandmarkRecogniton stronger = face(0.9f, new RectF(1, 1, 11, 11));
        Classifier.FaceLandmarkRecogniton farAway = face(0.7f, new RectF(50, 50, 60, 60));

        // weaker and stronger overlap by 9 x 9 = 81 of 119 units of union area, about 0.68, which
        // is above 0.3, so only stronger is kept. farAway overlaps neither box. Survivors are
        // expected in falling confidence.
        List<Classifier.FaceLandmarkRecogniton> kept = BlazeFaceBoundingBoxLandmarkDecoder.orig_nms(
                new ArrayList<>(Arrays.asList(weaker, stronger, farAway)), 0.3f);

        assertEquals(2, kept.size());
        assertSame(stronger, kept.get(0));
        assertSame(farAway, kept.get(1));
    }

    /**
     * Builds a detection with only its confidence and box set; the six landmark slots stay null.
     */
    private static Classifier.FaceLandmarkRecogniton face(float confidence, RectF location) {
        return new Classifier.FaceLandmarkRecogniton(
                new Classifier.Recognition("0", "face", confidence, location), new PointF[6]);
    }
}
