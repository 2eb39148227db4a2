package com.weldavia.shared.client.services;

import ad.d0_2;
import ad.x_2;

import androidx.annotation.Keep;

import api.RetrofitBuilder;

import com.weldavia.shared.client.response.UploadResponse;

import config.ApiConfig;

import java.util.Map;

import nd.a_2;

import qd.b_2;
import qd.g0_2;

import sd.d_2;
import sd.e_2;
import sd.i_2;
import sd.k_2;
import sd.o_2;
import sd.y_2;

public abstract class ApiServices {

    private static x_2 httpClient;

    private static UploadService uploadService;

    private static g0_2 retrofit;

    public static g0_2 getRetrofit() {
        return retrofit;
    }

    public static synchronized UploadService getUploadService() {
        if (uploadService == null) {
            retrofit = RetrofitBuilder.build(
                    ApiConfig.BASE_URL,
                    httpClient,
                    a_2.a_3.BASIC
            );

            uploadService = retrofit.b(UploadService.class);
        }
        return uploadService;
    }

    public static void reset() {
        uploadService = null;
    }

    public static void setHttpClient(x_2 client) {
        httpClient = client;
    }


    @Keep
    public interface UploadService {
        @e_2
        @o_2("./")
        b_2<UploadResponse> prepare(@i_2("X-Content-Length") long contentLength, @sd.x_2 String id, @d_2 Map<String, String> params);

        @o_2
        b_2<UploadResponse> transfer(@i_2("X-Content-Length") int length, @i_2("X-Content-Range") String range, @sd.x_2 String id, @y_2 String path, @sd.a_2 d0_2 patch);

        @k_2({"X-Content-Length: 0", "X-Content-Range: bytes */*"})
        @o_2
        b_2<UploadResponse> info(@sd.x_2 String id, @y_2 String path);
    }
}
