/*
 * Uploads a bitmap in two stages: an AsyncTask turns it into bytes on a background thread, then
 * the task's result is passed with a label and metadata to TVApi's uploadImage. The listener
 * interface joins the two stages, so the upload request starts only after conversion has finished.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.tvsdk.TVSDKUtil;

import java.util.Map;

class TVApiUtils {

    interface ConvertTaskListener {
        void onConvertCompleted(byte[] imageData);
    }

    static class ConvertBitmapAsyncTask extends AsyncTask<Bitmap, Void, byte[]> {

        private ConvertTaskListener mListener;

        ConvertBitmapAsyncTask(ConvertTaskListener listener) {
            mListener = listener;
        }

        @Override
        protected byte[] doInBackground(Bitmap... bitmap) {
            // Only the first bitmap in the varargs is converted; any others are ignored.
            return TVSDKUtil.toByteArray(bitmap[0]);
        }

        @Override
        protected void onPostExecute(byte[] imageData) {
            // onPostExecute runs on the main thread, so the listener, and with it the upload call,
            // starts from there.
            mListener.onConvertCompleted(imageData);
            super.onPostExecute(imageData);
        }
    }


    static void uploadImage(Bitmap bitmap, final String label, final Map<String, String> metadata,
                            final TVCallback<TVUploadImageResponse> callback) {
        ConvertBitmapAsyncTask asyncTask = new ConvertBitmapAsyncTask(new ConvertTaskListener() {
            @Override
            public void onConvertCompleted(byte[] imageData) {
                TVApi.getInstance().uploadImage(imageData, label, metadata, callback);
            }
        });
        asyncTask.execute(bitmap);
    }


}
