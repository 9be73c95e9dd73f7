/*
 * Builds photo API requests (upload, download and external-URL lookup) on the inherited request
 * fields and sends each through execute, so every one is preceded by a token check. getForSync
 * instead builds a local request, waits for the map Linno returns and leaves the shared fields
 * untouched.
 */
package com.cf.common.android.push;

import android.os.Bundle;

import java.util.HashMap;

public class LiPhotoHandler extends LiApiHandler {

    public LiPhotoHandler(Linno linno,
            LiApiHandlerListener liApiHandlerListener) {
        mLinno = linno;
        mLiApiListenerHandler = liApiHandlerListener;
    }

    /**
     * Upload
     * 
     */
    public final static String ACTION_PHOTO_UPLOAD = "photo.upload";

    public void upload(String filePath) {
        mGraphPath = "/v1/photo/update";
        mHttpMethod = "POST";
        mIsGetBinary = false;
        // The photo is sent as the request's file path, not as a parameter.
        mFilePath = filePath;
        mAction = ACTION_PHOTO_UPLOAD;
        execute(new TokenRequestListenerImpl());
    }

    /**
     * Get
     * 
     */
    public final static String ACTION_PHOTO_GET = "photo.get";

    public void get(String photoUrl) {
        mGraphPath = "/v1/photo/get";
        mHttpMethod = "POST";
        // Binary mode skips the JSON status checks, and the ACTION_PHOTO_GET action makes the
        // listener receive the response_byte value.
        mIsGetBinary = true;
        mParams.putString("photo_url", photoUrl);
        mAction = ACTION_PHOTO_GET;
        execute(new TokenRequestListenerImpl());
    }

    /**
     * Blocking version of get; returns null on a token failure, a missing result, status -1 or a
     * status of 400 or above.
     */
    public String getForSync(String photoUrl) {
        String photoData = null;
        String graphPath = "/v1/photo/get";
        Bundle params = new Bundle();
        params.putString("photo_url", photoUrl);
        String httpMethod = "POST";
        Boolean isGetBinary = true;
        // Because of short-circuit evaluation, the token is refreshed only when validateTokens
        // does not return 1.
        if (validateTokens() == 1 || mLinno.updateAccessToken(true, null)) {
            HashMap<String, Object> result = mLinno.requestWithGraphPath(graphPath, params, null,
                    httpMethod, isGetBinary, true, null);
            if (result != null) {
                int status = Integer.parseInt(result.get("status").toString());
                // Status 400 and above is treated as an error, like the >= 400 check used by the
                // asynchronous paths.
                if (status == -1 || status >= 400) {
                } else {
                    // On success the returned data is the response_byte entry, cast to String.
                    photoData = (String) result.get("response_byte");
                }
            }
        }

        return photoData;
    }

    /**
     * photo ExtImageUrl
     * 
     */
    public final static String ACTION_PHOTO_GET_EXT_IMAGE_URL = "photo.getExtImageUrl";

    public void getExtImageUrl(String photoId) {
        mGraphPath = "/v1/photo/info/exturl";
        mHttpMethod = "POST";
        mIsGetBinary = false;
        mParams.putString("photo_id", photoId);
        mAction = ACTION_PHOTO_GET_EXT_IMAGE_URL;
        execute(new TokenRequestListenerImpl());
    }
}
