package com.weldavia.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldavia.archive.Notice;
import com.weldavia.client.services.ApiServices;
import com.weldavia.shared.client.response.BaseResponse;

import app.device.Preferences;
import app.index.NoticeIndex;
import app.log.Log2;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

// Registers the device's push token with the server; pushes come through Firebase Cloud Messaging, each one a notice
// of the signed-in user in its data (the flat fields Notice.fromJson reads)
public class FirebaseMessageService extends FirebaseMessagingService {
    private static String TAG = "FirebaseMessageService";

    public static void initialize() {
        if (Preferences.getBoolean("push_registered", false)) {
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(FirebaseMessageService::registerToken);
        } catch (IllegalStateException e) {
            // no Firebase project is configured in this build
            Log2.warn(TAG, "push messages off: " + e.getMessage());
        }
    }

    private static void registerToken(String token) {
        ApiServices.getApiService().pushRegister(token).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() != null && response.body().success) {
                    Preferences.putBoolean("push_registered", true);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log2.warn(TAG, "push token not registered: " + t.getMessage());
            }
        });
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Preferences.remove("push_registered");
        registerToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        NoticeIndex notices = NoticeIndex.getInstance();
        if (notices == null) {
            return; // nobody signed in
        }
        try {
            notices.addNotice(Notice.fromJson(new JSONObject(message.getData()).toString()));
        } catch (JSONException e) {
            Log2.warn(TAG, "push message without a notice: " + e.getMessage());
        }
    }
}
