/*
 * Checks the first screen: the serial and Korean labels by default and English labels under a
 * Chinese system locale. It also covers the unpaid red status with a QR code of the payment URL
 * that disappears once the 3-second recheck finds the device paid, a free config, an unreachable
 * server leaving the connecting status with buttons giving a network-error toast, and the
 * announcement shown as HTML with a link or hidden when too short.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Phone;
import stubs.StubServer;

public class StartupTest extends PhoneTest {

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void screenOpensInKoreanWithSerial() throws Exception {
        launch();
        // The serial shown is Phone.ANDROID_ID after the SN: prefix.
        assertEquals("SN: " + Phone.ANDROID_ID, text(R.id.tvSerialNumber).getText().toString());
        assertEquals("시스템 언어를 한국어로 설정", ((Button) activity.findViewById(R.id.btnKorean)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseSystemGetsEnglish() throws Exception {
        launch();
        assertEquals("Set system language to Korean", ((Button) activity.findViewById(R.id.btnKorean)).getText().toString());
    }

    @Test
    public void unpaidShowsQrOfPaymentUrlThenPaidHidesIt() throws Exception {
        launch();
        await(() -> status().equals("미결제"));
        // Unpaid status is shown in red.
        assertEquals(Color.parseColor("#F44336"), text(R.id.tvPaymentStatustxt).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardQrCode).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.tvQrTitle).getVisibility());
        // The QR bitmap is decoded back with ZXing's reader so the test compares the encoded text
        // itself, not its pixels.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("https://pay.example/pay?sn=" + Phone.ANDROID_ID, decoded);

        // Checked again every 3 seconds.
        StubServer.markPaid(Phone.ANDROID_ID);
        // Advances the main looper clock by 3 seconds so the scheduled payment recheck runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> status().equals("결제 완료"));
        assertEquals(Color.parseColor("#4CAF50"), text(R.id.tvPaymentStatustxt).getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.cardQrCode).getVisibility());
        assertEquals(View.GONE, text(R.id.tvQrTitle).getVisibility());
    }

    @Test
    public void freeConfigShowsFree() throws Exception {
        // need_pay false shows the free status in blue and no QR code.
        StubServer.serve("program-storage.example", "/tablet/payment_config.json", "{\"need_pay\": false}");
        launch();
        await(() -> status().equals("무료"));
        assertEquals(Color.parseColor("#2196F3"), text(R.id.tvPaymentStatustxt).getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.cardQrCode).getVisibility());
    }

    @Test
    public void unreachableServerStaysConnectingAndButtonsGiveNetworkError() throws Exception {
        StubServer.serve("program-storage.example", "/tablet/payment_config.json", null);
        StubServer.serve("pay.example", "/api/check", null);
        launch();
        // settle lets background work finish, after which the status still reads connecting.
        Phone.settle();
        assertEquals("서버 연결 중…", status());
        tap(R.id.btnGoogleServices);
        // With the server unreachable, the button gives a network-error toast.
        assertEquals("네트워크 오류: 서버에 연결할 수 없습니다", toast());
    }

    @Test
    public void announcementShownAsHtmlWithLink() throws Exception {
        launch();
        await(() -> text(R.id.tvAnnouncement).getVisibility() == View.VISIBLE);
        CharSequence shown = text(R.id.tvAnnouncement).getText();
        assertEquals("공지: 설정 안내 https://cdn.example/tablet/guide.html", shown.toString());
        URLSpan[] links = ((Spanned) shown).getSpans(0, shown.length(), URLSpan.class);
        // The link comes from the HTML anchor, not from the plain text.
        assertEquals("https://cdn.example/tablet/guide.html", links[0].getURL());
    }

    @Test
    public void shortAnnouncementIsHidden() throws Exception {
        // A body of only a short word with surrounding spaces and a newline counts as too short,
        // so the announcement stays hidden.
        StubServer.serve("cdn.example", "/tablet/announcement.txt", " ok \n");
        launch();
        Phone.settle();
        assertEquals(View.GONE, text(R.id.tvAnnouncement).getVisibility());
    }
}
