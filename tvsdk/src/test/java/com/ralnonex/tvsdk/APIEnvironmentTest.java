/*
 * Checks getURL for the production and dev constants, and that an unknown name, here "staging",
 * gets the same URL as dev.
 */
package com.ralnonex.tvsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class APIEnvironmentTest {
    @Test
    public void getURLPicksTheEnvironmentsURLAndFallsBackToDev() {
        String prod = new APIEnvironment(APIEnvironment.API_ENVIRONMENT_PRODUCTION, "p").getURL();
        String dev = new APIEnvironment(APIEnvironment.API_ENVIRONMENT_DEV, "d").getURL();

        assertEquals("https://prod.example/app", prod);
        assertEquals("https://dev.example:19009/app", dev);
        assertEquals(dev, new APIEnvironment("staging", "s").getURL());
    }
}
