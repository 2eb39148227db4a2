/*
 * Keeps one process-wide Retrofit instance and its upload service, built lazily against the upload
 * URL with basic HTTP logging. The OkHttp client is read only when the service is built, so
 * setHttpClient has to come before the first getUploadService to take effect. reset clears only
 * the cached service, so the next getUploadService rebuilds Retrofit with whatever client is set
 * then.
 */
package com.weldavia.shared.client.services;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;

import androidx.annotation.Keep;

import api.RetrofitBuilder;

import com.weldavia.shared.client.response.UploadResponse;

import config.ApiConfig;

import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public abstract class ApiServices {

    private static OkHttpClient httpClient;

    private static UploadService uploadService;

    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Synchronized so that concurrent first calls build a single service. getRetrofit returns null
     * until this method has run once.
     */
    public static synchronized UploadService getUploadService() {
        if (uploadService == null) {
            retrofit = RetrofitBuilder.build(
                    ApiConfig.uploadUrl,
                    httpClient,
                    HttpLoggingInterceptor.Level.BASIC
            );

            uploadService = retrofit.create(UploadService.class);
        }
        return uploadService;
    }

    public static void reset() {
        uploadService = null;
    }

    public static void setHttpClient(OkHttpClient client) {
        httpClient = client;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }


    @Keep
    public interface UploadService {
        @FormUrlEncoded
        @POST("./")
        Call<UploadResponse> prepare(@Header("X-Content-Length") long contentLength, @retrofit2.http.Tag String id, @FieldMap Map<String, String> params);

        @POST
        Call<UploadResponse> transfer(@Header("X-Content-Length") int length, @Header("X-Content-Range") String range, @retrofit2.http.Tag String id, @Url String path, @retrofit2.http.Body RequestBody patch);

        /**
         * Fixed headers declare zero content length and a wildcard range, and unlike transfer no
         * body is sent.
         */
        @Headers({"X-Content-Length: 0", "X-Content-Range: bytes */*"})
        @POST
        Call<UploadResponse> info(@retrofit2.http.Tag String id, @Url String path);
    }
}
