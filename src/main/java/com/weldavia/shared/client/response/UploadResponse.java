/*
 * Upload reply that adds a token and a URI to the common envelope.
 */
package com.weldavia.shared.client.response;

import androidx.annotation.Keep;

public class UploadResponse extends BaseResponse {

    @Keep
    public String token;

    @Keep
    public String uri;

    public UploadResponse() {

    }
}
