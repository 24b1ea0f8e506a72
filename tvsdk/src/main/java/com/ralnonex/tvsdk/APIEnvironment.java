package com.ralnonex.tvsdk;

import java.io.Serializable;

/**
 * Holds the Trust Vision environment information and the different URL for corresponding
 * {@link APIEnvironment#mEnv}
 * <p>
 * Currently supported: production, dev (the available URLs are referenced below
 * {@link APIEnvironment#API_URL_PROD } and {@link APIEnvironment#API_URL_DEV })
 */

public class APIEnvironment implements Serializable {

    public static final String API_ENVIRONMENT_PRODUCTION = "production";
    public static final String API_ENVIRONMENT_DEV = "dev0";

    private static final String API_URL_PROD = "https://prod.example/app";

    private static final String API_URL_DEV = "https://dev.example:19009/app";

    /**
     * mAPIEnvironment only chooses the URL. mEnv is not checked and is returned by getEnv exactly
     * as given.
     */
    private String mAPIEnvironment;
    private String mEnv;

    /**
     * Creates an instance of the {@link APIEnvironment}
     *
     * @param apiEnvironment A string of either {@link APIEnvironment#API_ENVIRONMENT_PRODUCTION}
     *                       or {@link APIEnvironment#API_ENVIRONMENT_DEV}
     * @param env            A string of the name of the environment that will be set
     */
    public APIEnvironment(String apiEnvironment, String env) {
        mAPIEnvironment = apiEnvironment;
        mEnv = env;
    }

    /**
     * This method is to get the corresponding URL of {@link APIEnvironment#mAPIEnvironment}
     *
     * @return A string of the corresponding URL
     */
    public String getURL() {
        // A null mAPIEnvironment makes the String switch throw NullPointerException. The value
        // must equal "dev0" exactly to match the dev case.
        switch (mAPIEnvironment) {
            case API_ENVIRONMENT_DEV:
                return API_URL_DEV;
            case API_ENVIRONMENT_PRODUCTION:
                return API_URL_PROD;
            // Any unrecognised environment gets the dev URL, the same as API_ENVIRONMENT_DEV.
            default:
                return API_URL_DEV;

        }
    }

    public String getEnv() {
        return mEnv;
    }
}
