package api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.log.Log2;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public abstract class RetrofitBuilder {

    // callbacks run on the main thread, where they touch the views
    private static final Executor mainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static Retrofit build(String baseUrl, OkHttpClient client, HttpLoggingInterceptor.Level level) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log2.debug("Http", message);
            }
        });
        logging.setLevel(level);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.newBuilder().addInterceptor(logging).build())
                .addConverterFactory(MoshiConverterFactory.create())
                .callbackExecutor(mainThread)
                .build();
    }
}
