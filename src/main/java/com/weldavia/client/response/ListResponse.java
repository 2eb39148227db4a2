/*
 * Wrapper for list calls: items of type T, an optional total, and a marker string.
 */
package com.weldavia.client.response;

import androidx.annotation.Keep;

import com.weldavia.shared.client.response.BaseResponse;

import java.util.List;

public class ListResponse<T> extends BaseResponse {

    @Keep
    public List<T> items;

    @Keep
    public Integer total;

    @Keep
    public String marker;
}
