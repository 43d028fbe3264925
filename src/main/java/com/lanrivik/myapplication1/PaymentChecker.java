/*
 * Asks the payment server whether a serial number has paid, on a new thread for each call, and
 * posts either the boolean or the error message back to the main thread.
 */
package com.lanrivik.myapplication1;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 向支付服务器查询设备是否已付款
 */
public class PaymentChecker {
    private static final String CHECK_URL = "https://pay.example/api/check?sn=";

    public interface PaymentCheckCallback {
        void onResult(boolean paid);
        void onError(String error);
    }

    /**
     * 在后台线程查询，结果在主线程回调
     */
    public static void checkPaymentStatus(String serialNumber, PaymentCheckCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(
                        PaymentConfig.downloadString(CHECK_URL + Uri.encode(serialNumber)));
                // getBoolean throws when paid is missing or not a boolean, which reaches onError
                // like any network failure.
                boolean paid = json.getBoolean("paid");
                mainHandler.post(() -> callback.onResult(paid));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }
}
