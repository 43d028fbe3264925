/*
 * Runs the main screen, which shows a device identifier, a payment status with an optional QR
 * code, a remote announcement and an update prompt, and gates three actions behind payment:
 * switching the system language, running the services installer and running the app remover. Two
 * async sources write shared fields: the payment config load sets needPay and isServerConfirmed,
 * and each payment check sets isPaid and also marks the server confirmed. Every button handler
 * checks isServerConfirmed first, then needPay together with isPaid(), and only then acts.
 * updatePaymentStatusUI reads those three flags to pick one of four status displays.
 */
package com.lanrivik.myapplication1;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面活动
 * 实现语言切换、Google 服务安装、中文应用卸载功能
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the first periodic payment check and between later ones; each
     * run reposts itself with this same delay.
     */
    private static final int PAYMENT_CHECK_INTERVAL = 3000;  // 检查间隔（毫秒）

    private TextView tvSerialNumber;
    private TextView tvPaymentStatustxt;
    private Button btnKorean;
    private Button btnGoogleServices;
    private Button btnRemoveChineseApps;
    private TextView tvAnnouncement;  // 公告显示

    // 付款相关
    private ImageView ivQrCode;
    private CardView cardQrCode;
    private TextView tvQrTitle;
    private Handler paymentCheckHandler;
    private Runnable paymentCheckRunnable;
    /**
     * Last answer from PaymentChecker; it stays false until a check reports paid, and an error
     * leaves it unchanged.
     */
    private boolean isPaid = false;
    /**
     * Null until the config load succeeds; generateAndDisplayQRCode returns early while it is
     * null, so no QR can be drawn before then.
     */
    private PaymentConfig paymentConfig;  // 支付配置

    // 安装器
    private GoogleServicesInstaller googleServicesInstaller;
    /**
     * Created lazily on the first button press and reused after that; onDestroy releases it only
     * if it was ever created.
     */
    private ChineseAppRemover chineseAppRemover;
    /**
     * Kept in a field so that onResume and onDestroy can reach the same checker that
     * checkAppUpdate created.
     */
    private AppUpdateChecker appUpdateChecker;

    // 是否需要付费（加载服务器配置后更新）
    private boolean needPay = true;
    // 服务器是否已确认配置（初始为 false，收到结果后才为 true）
    private boolean isServerConfirmed = false;



    /**
     * Wraps the base context with a locale picked from the device language before any resources
     * are read, so the activity's strings follow that locale and not the system one.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String langCode = getAppLanguageCode(newBase);
        super.attachBaseContext(LocaleHelper.setLocale(newBase, langCode));
    }

    /**
     * 获取应用语言代码
     */
    private static String getAppLanguageCode(Context context) {
        String systemLang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        
        // Only the first locale in the list decides: a device set to zh-CN gets en-US resources,
        // while one set to fr-FR or en-US gets ko-KR.
        if ("zh".equals(systemLang)) {
            return "en-US";
        }
    return "ko-KR";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全面屏显示
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        
        // 处理全面屏边距
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Pads the root view by the system bar insets so content drawn edge to edge is not
            // hidden under the status or navigation bars; returning the insets unconsumed lets
            // child views still see them.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });



        // 初始化视图
        btnKorean = findViewById(R.id.btnKorean);
        tvSerialNumber = findViewById(R.id.tvSerialNumber);
        tvPaymentStatustxt = findViewById(R.id.tvPaymentStatustxt);

        // 初始化付款相关视图
        ivQrCode = findViewById(R.id.ivQrCode);
        cardQrCode = findViewById(R.id.cardQrCode);
        tvQrTitle = findViewById(R.id.tvQrTitle);
        // These lookups must run before the calls below, because displaySerialNumber and the
        // payment callbacks write to the status text and the QR views.
        tvAnnouncement = findViewById(R.id.tvAnnouncement);  // 公告

        // 检查权限并显示序列号
        checkPermissionAndDisplaySerial();

        // 启动支付状态检测
        startPaymentStatusCheck();

        // 加载支付配置
        loadPaymentConfig();

        // 加载网络公告
        loadAnnouncement();

        // 检查应用更新
        checkAppUpdate();

        // 韩语按钮：点击设置系统语言为韩语
        btnKorean.setOnClickListener(v -> {
            // 首先检查服务器是否已确认配置
            if (!isServerConfirmed) {
                // Before either async source answers, every action is refused; the flag becomes
                // true on the first payment result of any kind or on a successful config load.
                Toast.makeText(this, getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查付款状态（needPay=true 且未付款时才阻止）
            if (needPay && !isPaid()) {
                // needPay starts true, so an unpaid device stays blocked until the config says
                // otherwise; once needPay is false, isPaid is not consulted at all.
                Toast.makeText(this, getString(R.string.msg_payment_required), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查写入系统设置权限
            if (!Settings.System.canWrite(this)) {
                // Changing the system locale needs WRITE_SETTINGS, which can only be granted from
                // the system settings screen; after returning, the user has to tap the button
                // again.
                Toast.makeText(this, getString(R.string.msg_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                // 有权限，直接设置韩语
                changeLanguage("ko-KR", "한국어");
            }
        });

        // 谷歌服务按钮：点击安装 Google 服务
        btnGoogleServices = findViewById(R.id.btnGoogleServices);
        btnGoogleServices.setOnClickListener(v -> {
            // 首先检查服务器是否已确认配置
            if (!isServerConfirmed) {
                Toast.makeText(this, getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查付款状态（needPay=true 且未付款时才阻止）
            if (needPay && !isPaid()) {
                Toast.makeText(this, getString(R.string.msg_payment_required), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查安装权限
            if (!getPackageManager().canRequestPackageInstalls()) {
                // 没有权限，显示提示对话框
                new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_permission_title))
                    .setMessage(getString(R.string.dialog_permission_message))
                    .setPositiveButton(getString(R.string.dialog_go_settings), (dialog, which) -> {
                        // Opens the per-app screen for installing unknown apps; coming back does
                        // not start the install, so the button has to be pressed again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel), null)
                    .show();
            } else {
                // 有权限，直接开始安装
                startGoogleServicesInstallation();
            }
        });

        // 中文应用删除按钮
        btnRemoveChineseApps = findViewById(R.id.btnRemoveChineseApps);
        btnRemoveChineseApps.setOnClickListener(v -> {
            // 首先检查服务器是否已确认配置
            if (!isServerConfirmed) {
                Toast.makeText(this, getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查付款状态（needPay=true 且未付款时才阻止）
            if (needPay && !isPaid()) {
                Toast.makeText(this, getString(R.string.msg_payment_required), Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Unlike the other two buttons, no system permission is checked before starting;
            // uninstall results with request code 1002 reach the remover through onActivityResult.
            startChineseAppRemoval();
        });

        // With the flags as initialised, this draws the connecting state with the QR hidden.
        updateStatus();
}

    /**
     * 执行语言切换
     */
    private void changeLanguage(String langTag, String langName) {
        // 1. 改变系统语言
        boolean success = SystemLocaleChanger.changeSystemLocale(this, langTag);
        
        // 2. 写入系统语言设置
        SettingsEditor.setSystemLocales(this, langTag);
        
        // 3. 检查设置结果
        SettingsEditor.dumpLocaleSettings(this);
        
        // 4. 显示结果
        if (success) {
            // Only the result of SystemLocaleChanger picks the message; the SettingsEditor write
            // and dump run either way, and their outcome is not checked here.
            Toast.makeText(this, getString(R.string.msg_language_set, langName), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_permission_denied), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the status on every return, for example from the permission settings screens;
        // an installer still flagged as installing is told to continue, so a flow interrupted by
        // another screen picks up again.
        updateStatus();
        // 谷歌安装继续
        if (googleServicesInstaller != null && googleServicesInstaller.isInstalling()) {
            googleServicesInstaller.continueInstallation();
        }
        // 通知 UpdateChecker 用户已返回
        if (appUpdateChecker != null) {
            appUpdateChecker.onActivityResume();
        }

    }

     /**
     * 启动Google服务安装流程
     */
    private void startGoogleServicesInstallation() {
        // Reusing one instance means a second press acts on the same installer and its
        // isInstalling state.
        if (googleServicesInstaller == null) {
            googleServicesInstaller = new GoogleServicesInstaller(this);
        }
        googleServicesInstaller.startInstallation();
    }

    /**
     * 启动中文应用删除流程
     */
    private void startChineseAppRemoval() {
        if (chineseAppRemover == null) {
            chineseAppRemover = new ChineseAppRemover(this);
        }
        chineseAppRemover.startRemoval();
    }


    /**
     * Single refresh point, used both at creation and in onResume.
     */
    private void updateStatus() {
        updatePaymentStatusUI();
    }

   /**
     * 检查权限并显示序列号
     */
    private void checkPermissionAndDisplaySerial() {
        // Collects only the permissions not yet granted; the serial is then displayed either right
        // away or in onRequestPermissionsResult, never both in the same pass.
        List<String> permissions = new ArrayList<>();
        
        // 检查 READ_PHONE_STATE 权限
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) 
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        
        // 检查存储读写权限
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // Only READ_EXTERNAL_STORAGE is tested, but both storage permissions are requested
            // together when it is missing.
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        
        if (!permissions.isEmpty()) {
            // 申请权限
            requestPermissions(permissions.toArray(new String[0]), 1001);
        } else {
            // 权限已授予
            displaySerialNumber();
        }
    }
    
    /**
     * 权限结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // 1001 pairs with the requestPermissions call in checkPermissionAndDisplaySerial; this
        // path also triggers the first payment check.
        if (requestCode == 1001) {
            // 无论授予还是拒绝，都尝试显示序列号（只依赖 ANDROID_ID）
            displaySerialNumber();
        }
    }
    
    /**
     * 卸载结果处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only request code 1002 is handled; RESULT_OK becomes true and any other code false, and
        // a result that arrives when no remover exists is dropped.
        if (requestCode == 1002) {
            // 删除中文应用结果
            if (chineseAppRemover != null) {
                chineseAppRemover.onUninstallResult(resultCode == RESULT_OK);
            }
        }
    }
    
    /**
     * 显示序列号并检测付款状态
     */
    private void displaySerialNumber() {
        // The identifier is either the ANDROID_ID string or "Unknown"; the periodic checks and the
        // payment URL read it again through the same method.
        String serialNumber = getDeviceSerialNumber();
        tvSerialNumber.setText("SN: " + serialNumber);
        // 检测付款状态
        checkPaymentStatus(serialNumber);
    }

    /**
     * 检测付款状态
     */
   private void checkPaymentStatus(String serialNumber) {
    // Every answer, paid or not, overwrites isPaid, so a later unpaid result takes access away
    // again; the first answer also unblocks the buttons even if the config has not loaded, which
    // leaves needPay at its default of true.
    PaymentChecker.checkPaymentStatus(serialNumber, new PaymentChecker.PaymentCheckCallback() {
        @Override
        public void onResult(boolean paid) {
            isPaid = paid;

            // 标记服务器已确认（仅首次）
            if (!isServerConfirmed) {
                isServerConfirmed = true;
            }
            updatePaymentStatusUI();

        }

        @Override
        public void onError(String error) {
            // On error, isPaid and isServerConfirmed keep their previous values, so a device
            // already confirmed as paid stays usable while checks fail.
            Log.e("PaymentCheck", "检查支付状态失败: " + error);
            // 失败时保持当前状态，仅刷新界面
            updatePaymentStatusUI();

        }
    });
}

    /**
     * 启动定期检测付款状态
     */
    private void startPaymentStatusCheck() {
        // The handler runs on the main looper, so each check starts from the UI thread; the
        // runnable reposts itself, giving one check about every three seconds.
        paymentCheckHandler = new Handler(Looper.getMainLooper());
        paymentCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks keep running after a paid result; only stopPaymentStatusCheck, called
                // from onDestroy, ends the loop.
                String serialNumber = getDeviceSerialNumber();
                checkPaymentStatus(serialNumber);
                // 继续下一次检测
                paymentCheckHandler.postDelayed(this, PAYMENT_CHECK_INTERVAL);
            }
        };
        // 间隔时间后开始第一次检测
        paymentCheckHandler.postDelayed(paymentCheckRunnable, PAYMENT_CHECK_INTERVAL);
    }

    /**
     * 停止检测
     */
    private void stopPaymentStatusCheck() {
        if (paymentCheckHandler != null && paymentCheckRunnable != null) {
            // removeCallbacks cancels only the next pending run of the loop.
            paymentCheckHandler.removeCallbacks(paymentCheckRunnable);
        }
    }

    /**
     * 更新付款状态 UI（支持多语言）
     */
   private void updatePaymentStatusUI() {
        // 如果服务器尚未确认配置，显示连接中状态
        if (!isServerConfirmed) {
            // The order of tests sets priority: unconfirmed wins over free mode, which wins over
            // the paid and unpaid split; for example, needPay false with isPaid false still shows
            // the free label.
            tvPaymentStatustxt.setText(getString(R.string.payment_connecting));
            tvPaymentStatustxt.setTextColor(Color.parseColor("#9E9E9E")); // 灰色
            tvQrTitle.setVisibility(View.GONE);
            cardQrCode.setVisibility(View.GONE);
            return;
        }

        // 免费模式
        if (!needPay) {
            tvPaymentStatustxt.setText(getString(R.string.payment_free));
            tvPaymentStatustxt.setTextColor(Color.parseColor("#2196F3")); // 蓝色
            tvQrTitle.setVisibility(View.GONE);
            cardQrCode.setVisibility(View.GONE);
            return;
        }

        // 正常模式：检查实际付款状态
        if (isPaid) {
            tvPaymentStatustxt.setText(getString(R.string.payment_paid));
            tvPaymentStatustxt.setTextColor(Color.parseColor("#4CAF50")); // 绿色
            tvQrTitle.setVisibility(View.GONE);
            cardQrCode.setVisibility(View.GONE);
        } else {
            tvPaymentStatustxt.setText(getString(R.string.payment_unpaid));
            tvPaymentStatustxt.setTextColor(Color.parseColor("#F44336")); // 红色
            tvQrTitle.setVisibility(View.VISIBLE);
            cardQrCode.setVisibility(View.VISIBLE);

            // A drawable that is already set means the QR was drawn, so the three-second checks do
            // not redraw it; while paymentConfig is null nothing is drawn, and the next call tries
            // again.
            if (ivQrCode.getDrawable() == null) {
                generateAndDisplayQRCode();
            }
        }
    }

    // 其他地方需要获取实际付款状态时使用的方法
    public boolean isPaid() {
        // Returns the raw flag only; callers combine it with needPay themselves, as the button
        // handlers do.
        return isPaid;
    }

     /**
     * 加载支付配置
     */
    private void loadPaymentConfig() {
        // A successful load sets needPay and confirms the server even if no payment check has
        // answered yet, in which case isPaid is still false.
        PaymentConfig.loadConfig(new PaymentConfig.ConfigCallback() {
            @Override
            public void onSuccess(PaymentConfig config) {
                paymentConfig = config;
                // 更新是否需要付费状态
                needPay = config.isNeedPay();
                // 标记服务器已确认
                isServerConfirmed = true;
                // 更新UI显示
                updatePaymentStatusUI();

                // 如果需要付费且未付款，显示二维码
                if (needPay && !isPaid) {
                    // Repeats the visibility choice made by updatePaymentStatusUI just above, but
                    // always regenerates the QR, replacing any bitmap already shown.
                    tvQrTitle.setVisibility(View.VISIBLE);
                    cardQrCode.setVisibility(View.VISIBLE);
                    generateAndDisplayQRCode();
                } else {
                    tvQrTitle.setVisibility(View.GONE);
                    cardQrCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // A failed load leaves paymentConfig null, needPay true and isServerConfirmed as
                // it was, so the buttons wait for a payment check result and no QR can be drawn.
                Log.e("MainActivity", "加载支付配置失败: " + error);
            }
        });
    }

    /**
     * 生成并显示二维码
     */
    private void generateAndDisplayQRCode() {
        if (paymentConfig == null) {
            return;
        }

        String serialNumber = getDeviceSerialNumber();
        // The config builds the payment URL from the device identifier, so the QR depends on this
        // device's ANDROID_ID or on "Unknown".
        String paymentUrl = paymentConfig.generatePaymentUrl(serialNumber);

        Log.d("MainActivity", "支付链接: " + paymentUrl);

        // 400 is passed as the size; a null bitmap leaves the image view empty, so
        // updatePaymentStatusUI tries again on its next call.
        Bitmap qrBitmap = QRCodeGenerator.generateQRCode(paymentUrl, 400);
        if (qrBitmap != null) {
            ivQrCode.setImageBitmap(qrBitmap);
        }
    }



    /**
     * 加载网络公告
     */
    private void loadAnnouncement() {
        // Network I/O runs on a plain background thread because the main thread may not do it;
        // view changes go back to the main thread through runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL("https://cdn.example/tablet/announcement.txt");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int code = conn.getResponseCode();
                // Any response other than 200 leaves the announcement view untouched and shows no
                // error.
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A newline goes only between lines, never after the last one, and trim
                        // then strips any leading and trailing whitespace.
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(line);
                    }
                    reader.close();
                    
                    String text = sb.toString().trim();
                    runOnUiThread(() -> {
                        // For example, "ok" (2 characters) hides the view, while "Hello" (5) is
                        // rendered.
                        if (text.length() < 5) {
                            // 小于5字符视为没公告，隐藏
                            tvAnnouncement.setVisibility(View.GONE);
                        } else {
                            // HTML 富文本渲染 + 自动超链接检测
                            android.text.Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                            // Copying the Spanned into a SpannableString makes it mutable, so
                            // Linkify can add URL spans; LinkMovementMethod is what makes those
                            // spans respond to taps.
                            SpannableString spannable = new SpannableString(spanned);
                            // 自动检测网址和邮箱链接
                            Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                            
                            tvAnnouncement.setText(spannable);
                            tvAnnouncement.setMovementMethod(LinkMovementMethod.getInstance());
                            tvAnnouncement.setVisibility(View.VISIBLE);
                        }
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("Announcement", "加载公告失败: " + e.getMessage());
                // 失败不显示任何内容
            }
        }).start();
    }

    /**
     * 获取设备唯一标识
     * 通过 Settings.Secure.ANDROID_ID 获取
     */
    private String getDeviceSerialNumber() {
        Log.d("SerialNumber", "开始获取设备唯一标识...");
        
        try {
            // A null value, an empty value or a thrown exception all fall back to the literal
            // "Unknown", and that string is then shown and used by the payment check and the QR.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("SerialNumber", "ANDROID_ID = " + androidId);
            if (androidId != null && !androidId.isEmpty()) {
                return androidId;
            }
        } catch (Exception e) {
            Log.e("SerialNumber", "读取失败: " + e.getMessage());
        }
        
        return "Unknown";
    }

    /**
     * 通过反射获取系统属性
     */
    private String getSystemProperty(String key) {
        try {
            // SystemProperties.get is static, so the class object passed as the receiver is
            // ignored; a blank or failed result falls through to running getprop.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method method = cls.getMethod("get", String.class);
            String value = (String) method.invoke(cls, key);
            if (value != null && !value.trim().isEmpty()) {
                Log.d("SerialNumber", "反射读取 " + key + " = " + value);
                return value.trim();
            }
        } catch (Exception e) {
            Log.e("SerialNumber", "反射读取失败 " + key + ": " + e.getMessage());
        }
        
        // 尝试使用命令读取
        try {
            // Only the first line of output is read before waitFor; a blank line or any failure
            // makes the method return null.
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", key});
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.waitFor();
            reader.close();
            if (line != null && !line.trim().isEmpty()) {
                Log.d("SerialNumber", "命令读取 " + key + " = " + line);
                return line.trim();
            }
        } catch (Exception e) {
            Log.e("SerialNumber", "命令读取失败 " + key + ": " + e.getMessage());
        }
        
        return null;
    }


    /**
     * 检查应用更新
     */
    private void checkAppUpdate() {
        if (appUpdateChecker == null) {
            appUpdateChecker = new AppUpdateChecker(this);
        }
        // Each of the three outcomes only logs, except an available update, which is handed back
        // to the same checker to show its dialog.
        appUpdateChecker.checkForUpdate(new AppUpdateChecker.UpdateCheckCallback() {
            @Override
            public void onUpdateAvailable(AppUpdateChecker.UpdateInfo updateInfo) {
                Log.d("AppUpdate", "发现新版本: " + updateInfo.latestVersion);
                appUpdateChecker.showUpdateDialog(updateInfo);
            }

            @Override
            public void onNoUpdate() {
                Log.d("AppUpdate", "当前已是最新版本");
            }

            @Override
            public void onError(String error) {
                Log.e("AppUpdate", "检查更新失败: " + error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the loop keeps the main-looper runnable, which holds this activity, from
        // running after destruction; the three helpers are then released if they were ever
        // created.
        super.onDestroy();
        // 停止支付检测
        stopPaymentStatusCheck();
        // 释放资源
        if (googleServicesInstaller != null) {
            googleServicesInstaller.release();
        }
        if (chineseAppRemover != null) {
            chineseAppRemover.release();
        }
        if (appUpdateChecker != null) {
            appUpdateChecker.release();
        }

    }
}
