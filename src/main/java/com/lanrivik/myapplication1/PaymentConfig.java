/*
 * Loads payment_config.json on a new background thread and hands the result to the main thread,
 * exposing whether payment is required and building the payment link for a serial. downloadString
 * is the shared text fetcher that AppUpdateChecker, GoogleServicesInstaller and PaymentChecker
 * also call.
 */
package com.lanrivik.myapplication1;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 支付配置（从服务器加载）
 */
public class PaymentConfig {
    private static final String CONFIG_URL = "https://program-storage.example/tablet/payment_config.json";

    private final boolean needPay;
    private final String payUrl;

    public interface ConfigCallback {
        void onSuccess(PaymentConfig config);
        void onError(String error);
    }

    private PaymentConfig(boolean needPay, String payUrl) {
        this.needPay = needPay;
        this.payUrl = payUrl;
    }

    /**
     * 在后台线程加载配置，结果在主线程回调
     */
    public static void loadConfig(ConfigCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(downloadString(CONFIG_URL));
                // 缺少 need_pay 时按需要付费处理
                PaymentConfig config = new PaymentConfig(json.optBoolean("need_pay", true),
                        json.optString("pay_url", ""));
                mainHandler.post(() -> callback.onSuccess(config));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    public boolean isNeedPay() {
        return needPay;
    }

    /**
     * 生成带序列号的支付链接
     */
    public String generatePaymentUrl(String serialNumber) {
        return Uri.parse(payUrl).buildUpon().appendQueryParameter("sn", serialNumber).build().toString();
    }

    /**
     * 下载文本（UTF-8），非 200 时抛出异常
     */
    static String downloadString(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so an error
        // body is never returned as text.
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            // Runs also when reading fails, so the connection is released on every path.
            conn.disconnect();
        }
    }
}
