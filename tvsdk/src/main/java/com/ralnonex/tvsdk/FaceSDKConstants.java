package com.ralnonex.tvsdk;

/**
 * Set of constants used in the library
 */

public class FaceSDKConstants {

    /**
     * Tag of the Logs
     */
    public static final String LOG_TAG = "FACE_SDK";

    /**
     * File names of images
     */
    public static final String IMAGE_SELFIE_FILE_NAME = "selfie.png";
    /**
     * The front and back ID images need distinct file names, and both are saved as PNG like the
     * selfie.
     */
    public static final String IMAGE_ID_FRONT_FILE_NAME = "id.png";
    public static final String IMAGE_ID_BACK_FILE_NAME = "id_back.png";

}
