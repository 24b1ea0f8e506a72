/*
 * Builds the flat anchor list that the BlazeFace decoders index by output row number. Consecutive
 * layers that share a stride are merged into a single grid pass. Each grid cell emits one anchor
 * per aspect ratio per merged layer, all at the cell's normalized center with width and height
 * fixed at 1.0. The list is filled row by row within each grid, one grid after another, and the
 * decoders pair anchor i with model output row i.
 */
package com.ralnonex.tvsdk.tflite;

import java.util.ArrayList;

public class BlazeFaceAnchorGenerator {
    private final int input_size_width;
    private final int input_size_height;
    private final float anchor_offset_x = 0.5f;
    private final float anchor_offset_y = 0.5f;
    private final int num_layers = 4;
    /**
     * With a 128x128 input, stride 8 gives a 16x16 grid with 2 anchors per cell (512 anchors). The
     * three stride-16 layers merge into an 8x8 grid with 6 per cell (384 anchors), for 896 in
     * total.
     */
    private final int[] strides = {8, 16, 16, 16};
    /**
     * Only the array length is used: each entry adds another identical anchor, and its value never
     * changes the anchor size.
     */
    private final float[] aspect_ratios = {1.0f, 1.0f};
    public BlazeFaceAnchorGenerator(int input_size_width, int input_size_height) {
        this.input_size_height = input_size_height;
        this.input_size_width = input_size_width;
    }

    public ArrayList<Anchor> getAnchors() {
        ArrayList<Anchor> anchors = new ArrayList<>();
        float w = 1.0f;
        float h = 1.0f;
        // There is no increment here; layer_id jumps past the whole run of merged layers at the
        // end of the body.
        for (int layer_id = 0; layer_id < num_layers;) {
            /** count the consecutive layers sharing the same stride*/
            int cnt = 0;
            int last_same_stride_layer = layer_id;
            while(last_same_stride_layer < strides.length && strides[last_same_stride_layer] == strides[layer_id]) {
                last_same_stride_layer++;
                cnt++;
            }
            // Rounding up keeps a partial cell: a 100-wide input at stride 16 yields a 7-wide
            // grid.
            int feature_map_width = (int)Math.ceil(1.0*input_size_width/strides[layer_id]);
            int feature_map_height = (int)Math.ceil(1.0*input_size_height/strides[layer_id]);
            /** calculate the anchors for each layers with same stride*/
            for (float y = 0; y < feature_map_height; y += 1.0f) {
                for (float x = 0; x < feature_map_width; x += 1.0f) {
                    for (int i = 0; i < cnt*aspect_ratios.length; i++) {
                        /** anchor size stays fixed at 1.0*/
                        float x_center = (x + anchor_offset_x)/feature_map_width;
                        float y_center = (y + anchor_offset_y)/feature_map_height;
                        Anchor new_anchor = new Anchor(x_center, y_center, h, w);
                        anchors.add(new_anchor);
                    }
                }
            }
            layer_id = last_same_stride_layer;
        }
        return anchors;
    }
}
