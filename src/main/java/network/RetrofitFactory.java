package network;

import android.text.TextUtils;

import java.io.IOException;

import api.RetrofitBuilder;
import app.device.Preferences;
import auth.UserStore;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public abstract class RetrofitFactory {

    private static final OkHttpClient httpClient = new OkHttpClient();

    public static Retrofit forApi(String baseUrl, HttpLoggingInterceptor.Level level) {
        return RetrofitBuilder.build(baseUrl, withAccessToken(httpClient), level);
    }

    public static Retrofit forAuth(String baseUrl, HttpLoggingInterceptor.Level level) {
        return RetrofitBuilder.build(baseUrl, httpClient, level);
    }

    public static Retrofit forMedia(String baseUrl, HttpLoggingInterceptor.Level level) {
        return RetrofitBuilder.build(baseUrl, httpClient, level);
    }

    /**
     * The client that puts the signed-in account's access token on each call; UserStore renews an expired
     * token through /auth/refresh before it is put on.
     */
    public static OkHttpClient withAccessToken(OkHttpClient client) {
        return client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                String email = Preferences.getString("email");
                String token = email != null ? UserStore.getInstance().getAuthTokenByEmail(email) : null;
                if (!TextUtils.isEmpty(token)) {
                    request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                }
                return chain.proceed(request);
            }
        }).build();
    }
}
