/*
 * Decodes face boxes the same way as the box-only decoder, but each kept detection also carries
 * six landmark points decoded from the same output row. Each location row must therefore hold at
 * least 16 values: four box values followed by six x/y pairs. decodeBoxes wraps the box
 * Recognition and its points in a FaceLandmarkRecogniton. orig_nms compares only the face boxes
 * but returns whole entries, so the landmarks stay with the box that was chosen.
 */
package com.ralnonex.tvsdk.tflite;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Vector;

public class BlazeFaceBoundingBoxLandmarkDecoder {
    /**
     * Besides 16 columns per location row, num_boxes must not exceed the rows of either array or
     * the anchor count, and labels must be non-empty once any row passes the threshold.
     */
    public static ArrayList<Classifier.FaceLandmarkRecogniton> decodeBoxes(float[][] outputLocations, float[][] outputScores, ArrayList<Anchor> anchors, Vector<String> labels, int num_boxes, int input_size, float score_threshold) {
        ArrayList<Classifier.FaceLandmarkRecogniton> faceLandmarkRecognitions = new ArrayList<>();
        for(int i = 0;i < num_boxes;++i){
            float x_center = outputLocations[i][0];
            float y_center = outputLocations[i][1];
            float w = outputLocations[i][2];
            float h = outputLocations[i][3];
            // Example with input 128, anchor center 0.5, anchor size 1.0 and raw y 32: 32/128 +
            // 0.5 = 0.75.
            x_center = (x_center/input_size)*anchors.get(i).w + anchors.get(i).x_center;
            y_center = (y_center/input_size)*anchors.get(i).h + anchors.get(i).y_center;
            h = (h/input_size)*anchors.get(i).h;
            w = (w/input_size)*anchors.get(i).w;
            float ymin = input_size * (y_center - h / 2.f);
            float xmin = input_size * (x_center - w / 2.f);
            float ymax = input_size * (y_center + h / 2.f);
            // Center 0.75 and height 0.25 at input 128 give ymin 80 and ymax 112 in input pixels.
            float xmax = input_size * (x_center + w/2.f);
            final RectF detection =
                    new RectF(
                            xmin,
                            ymin,
                            xmax,
                            ymax);
            float score = outputScores[i][0];
            // The logit is clamped to [-100, 100] before it reaches Math.exp.
            if (score < -100.f) {
                score = -100.f;
            }
            if (score > 100.f) {
                score = 100.f;
            }
            // The strict comparison below means a logit of exactly 0 (score 0.5) fails a 0.5
            // threshold.
            score = (float) (1.0 / (1.0 + Math.exp(-score)));
            if(score > score_threshold) {
                final Classifier.Recognition recognition = new Classifier.Recognition(
                        "" + i,
                        labels.get(0),
                        score,
                        detection);
                /** Landmarks Detection: x/y pairs follow the 4 box values*/
                int landmark_offset = 4;
                // Landmarks are decoded only for rows that pass the threshold. The loop reads
                // columns 4 to 15; for example, k = 2 reads columns 8 and 9.
                int num_landmarks = 6;
                PointF[] landmarks = new PointF[num_landmarks];
                for(int k = 0;k < num_landmarks;++k) {
                    int curr_id = landmark_offset + k*2;
                    float x = outputLocations[i][curr_id];
                    float y = outputLocations[i][curr_id+1];
                    // Each point gets the same anchor transform as the box center but is left in
                    // input pixels: raw x 16 with anchor center 0.5 at input 128 gives
                    // 128*(0.125+0.5) = 80.
                    x = input_size * ((x/input_size)*anchors.get(i).w + anchors.get(i).x_center);
                    y = input_size * ((y/input_size)*anchors.get(i).h + anchors.get(i).y_center);
                    PointF landmark = new PointF(x, y);
                    landmarks[k] = landmark;
                }
                Classifier.FaceLandmarkRecogniton faceLandmark = new Classifier.FaceLandmarkRecogniton(recognition, landmarks);
                faceLandmarkRecognitions.add(faceLandmark);
            }
        }
        return faceLandmarkRecognitions;
    }

    /**
     * Same greedy, order-dependent grouping as the box-only version, measured on getFace()
     * rectangles. Within each group the entry with the highest face confidence wins, and the seed
     * wins ties.
     */
    public static ArrayList<Classifier.FaceLandmarkRecogniton> orig_nms(ArrayList<Classifier.FaceLandmarkRecogniton> faceLandmarkRecognitions, float iou_threshold) {
        ArrayList<Classifier.FaceLandmarkRecogniton> final_recognitions = new ArrayList<>();
        // This array parallels the input list and stops an entry from being seeded or grouped a
        // second time.
        boolean[] processed_ids = new boolean[faceLandmarkRecognitions.size()];
        for(int i = 0;i < faceLandmarkRecognitions.size();i++) {
            if (processed_ids[i]) {
                continue;
            }
            Classifier.Recognition recognition_i = faceLandmarkRecognitions.get(i).getFace();
            float best_score = recognition_i.getConfidence();
            int best_id = i;
            for (int j = i + 1; j < faceLandmarkRecognitions.size(); j++) {
                Classifier.Recognition recognition_j = faceLandmarkRecognitions.get(j).getFace();
                if (processed_ids[j]) {
                    continue;
                }
                RectF rect1 = recognition_i.getLocation();
                RectF rect2 = recognition_j.getLocation();
                float newLeft = Math.max(rect1.left, rect2.left);
                float newRight = Math.min(rect1.right, rect2.right);
                float newW = newRight - newLeft;

                float newTop = Math.max(rect1.top, rect2.top);
                float newBottom = Math.min(rect1.bottom, rect2.bottom);
                float newH = newBottom - newTop;

                // Boxes that don't overlap get zero intersection. Two 10x10 boxes offset by 5 in y
                // share 50, so IoU is about 0.33.
                float interArea = (newH > 0 && newW > 0) ? newH * newW : 0;
                // Two zero-area boxes give 0/0, which is NaN; NaN fails the comparison below, so
                // those entries stay apart.
                float iou = interArea / (rect1.height() * rect1.width() + rect2.height() * rect2.width() - interArea);
                if (iou > iou_threshold) {
                    if (recognition_j.getConfidence() > best_score) {
                        best_score = recognition_j.getConfidence();
                        best_id = j;
                    }
                    processed_ids[j] = true;
                }
            }
            // The whole entry is kept, landmarks included. Marking best_id stops a later j from
            // being seeded again.
            final_recognitions.add(faceLandmarkRecognitions.get(best_id));
            processed_ids[best_id] = true;
        }
        return final_recognitions;
    }
}
