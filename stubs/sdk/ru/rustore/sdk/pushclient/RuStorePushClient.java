// Stand-in for the RuStore push SDK (ru.rustore.sdk.pushclient): init() and getToken(); the token is a random
// UUID made once per install and kept in the app's SharedPreferences; without init() getToken() fails.
package ru.rustore.sdk.pushclient;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class RuStorePushClient {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    public static final class Task<T> {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final T result;
        private final Throwable error;

        Task(T result, Throwable error) {
            this.result = result;
            this.error = error;
        }

        public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
            if (error == null) handler.post(() -> listener.onSuccess(result));
            return this;
        }

        public Task<T> addOnFailureListener(OnFailureListener listener) {
            if (error != null) handler.post(() -> listener.onFailure(error));
            return this;
        }
    }

    private static Application application;

    private RuStorePushClient() {
    }

    public static void init(Application application, String projectId) {
        RuStorePushClient.application = application;
    }

    public static Task<String> getToken() {
        if (application == null) {
            return new Task<>(null, new IllegalStateException("RuStorePushClient.init was not called"));
        }
        SharedPreferences prefs = application.getSharedPreferences("rustore_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is a random local UUID; the RuStore SDK gets its push token from the
            // RuStore service, and the projectId given to init() is ignored here.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return new Task<>(token, null);
    }
}
