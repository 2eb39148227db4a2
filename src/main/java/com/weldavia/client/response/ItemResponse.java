/*
 * Wrapper for calls returning one item of type T.
 */
package com.weldavia.client.response;

import androidx.annotation.Keep;

import com.weldavia.shared.client.response.BaseResponse;

public class ItemResponse<T> extends BaseResponse {

    @Keep
    public T item;
}
