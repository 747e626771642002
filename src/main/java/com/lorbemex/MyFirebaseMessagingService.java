package com.lorbemex;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Keeps the push token that MyWebViewClient sends as X-Mobile-ID and X-Mobile-Token-Date. */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("fcm_token", Context.MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .putString("fcm_token_timestamp", String.valueOf(System.currentTimeMillis()))
                .apply();
    }
}
