/*
 * A sample host flow: onCreate initializes the SDK, a successful init starts a transaction, and a
 * successful transaction opens ID-card capture with the first card type. Each step starts only
 * from the previous step's success callback, so a failure ends the chain after it is printed.
 * Every outcome goes to System.out, where ExampleHostActivityTest reads it.
 */
package com.ralnonex.tvsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSDKCallback;
import com.ralnonex.tvsdk.TVTransactionData;
import com.ralnonex.tvsdk.internal.TrustVisionSDK;

/**
 * The start: a host app's activity that sets up the SDK, starts a transaction and captures an ID card.
 */
public class ExampleHostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrustVisionSDK.init(this, "http://localhost:8080", "example-key-id", "example-key-secret", "en",
                new TrustVisionSDK.TVInitializeListener() {
                    @Override
                    public void onInitSuccess() {
                        startTransaction();
                    }

                    @Override
                    public void onInitError(TVDetectionError error) {
                        // ExampleHostActivityTest fails on any printed line that contains
                        // "failed", so that word belongs only in error messages.
                        System.out.println("Init failed: " + error.getErrorDescription());
                    }
                });
    }

    private void startTransaction() {
        TrustVisionSDK.startTransaction(null, new TVSDKCallback<TVTransactionData>() {
            @Override
            public void onSuccess(TVTransactionData transaction) {
                // ExampleHostActivityTest looks for this "Transaction: " prefix in the output.
                System.out.println("Transaction: " + transaction.getTransactionId());
                captureIdCard();
            }

            @Override
            public void onError(TVDetectionError error) {
                System.out.println("Transaction failed: " + error.getErrorDescription());
            }
        });
    }

    private void captureIdCard() {
        // get(0) needs init to have made at least one card type available.
        TVIDConfiguration configuration = new TVIDConfiguration.Builder()
                .setCardType(TrustVisionSDK.getCardTypes().get(0))
                .build();
        // Opens the SDK's capture screen from this activity; exactly one of the callbacks reports
        // success, an error or cancellation.
        TrustVisionSDK.startIDCapturing(this, configuration, new TVCapturingCallBack() {
            @Override
            public void onSuccess(TVDetectionResult result) {
                System.out.println("ID card front image: " + result.getIdFrontImageId());
            }

            @Override
            public void onError(TVDetectionError error) {
                System.out.println("ID capture failed: " + error.getErrorDescription());
            }

            @Override
            public void onCanceled() {
                System.out.println("ID capture canceled");
            }
        });
    }
}
