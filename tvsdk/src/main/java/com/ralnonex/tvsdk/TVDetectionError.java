/*
 * Describes a failed detection with a numeric category, a readable message and a detail code, and
 * can be built from an API error; setters keep it mutable after construction.
 */
package com.ralnonex.tvsdk;

import com.ralnonex.apisdk.data.TVApiError;

import java.io.Serializable;

public class TVDetectionError implements Serializable {
    /**
     * Category codes run from 1001 to 1006; finer-grained codes coming from the API go in
     * detailErrorCode, not here.
     */
    public static final int DETECTION_ERROR_TIMEOUT = 1001;
    public static final int DETECTION_ERROR_NETWORK = 1002;
    public static final int DETECTION_ERROR_AUTHENTICATION_MISSING = 1003;
    public static final int DETECTION_ERROR_PERMISSION_MISSING = 1004;
    public static final int DETECTION_ERROR_CAMERA_ERROR = 1005;
    public static final int DETECTION_ERROR_API_ERROR = 1006;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * The defaults of -1 and empty strings are always overwritten, since both constructors assign
     * all three fields.
     */
    private int errorCode = -1;

    private String errorDescription = "";

    private String detailErrorCode = "";

    public String getDetailErrorCode() {
        return detailErrorCode;
    }

    public void setDetailErrorCode(String detailErrorCode) {
        this.detailErrorCode = detailErrorCode;
    }

    public TVDetectionError(int errorCode, String errorDescription, String detailErrorCode) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.detailErrorCode = detailErrorCode;
    }

    /**
     * Maps any API error to DETECTION_ERROR_API_ERROR, keeping its message and code; a null
     * apiError throws NullPointerException.
     */
    public TVDetectionError(TVApiError apiError){
        errorCode = DETECTION_ERROR_API_ERROR;
        errorDescription = apiError.getMessage();
        detailErrorCode = apiError.getCode();
    }
}
