package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVApiError {
    private final String code;
    private final String message;

    public TVApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static TVApiError internalError() {
        return new TVApiError("internal_error", "Internal error");
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
