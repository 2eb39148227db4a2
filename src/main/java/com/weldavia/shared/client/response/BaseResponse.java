/*
 * Common reply envelope: success flag, result string and optional error code.
 */
package com.weldavia.shared.client.response;

import androidx.annotation.Keep;

public class BaseResponse {
    @Keep
    public boolean success;

    @Keep
    public String  result;

    @Keep
    public Integer error;
}
