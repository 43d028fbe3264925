/*
 * Base for the tests: before each one it starts the stub server and clears state that would carry
 * over, then subclasses launch MainActivity through Phone and use the helpers to tap views, wait
 * for conditions, and read dialogs, toasts and started intents. Every wait goes through
 * Phone.waitFor and fails with a timed out message, and tap runs the main looper dry so posted
 * work has happened when it returns.
 */
package com.lanrivik.myapplication1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;
import stubs.StubServer;

/** Runs MainActivity on the phone stand-in against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // Each test gets a new data dir; a real phone's stays, so forget what the last test left.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // FileProvider keeps a static map from authority to parsed paths, which would otherwise
        // still resolve against the previous test's directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    protected void launch() throws Exception {
        controller = Phone.launch();
        activity = controller.get();
    }

    /** The user leaves for another screen and comes back. */
    protected void comeBack() {
        // The full lifecycle of leaving for another screen and returning, ending in onResume.
        controller.pause().stop().restart().start().resume();
    }

    /** The test's own call on the stub server marks the phone paid. */
    protected void launchPaid() throws Exception {
        // Marking paid before launch lets the first payment check already see the device as paid.
        StubServer.markPaid(Phone.ANDROID_ID);
        launch();
        await(() -> status().equals(activity.getString(R.string.payment_paid)));
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.tvPaymentStatustxt)).getText().toString();
    }

    protected void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so toasts and dialogs exist
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", Phone.waitFor(condition));
    }

    /** Waits for the dialog whose title or message contains the text. */
    protected static AlertDialog awaitDialog(String text) throws Exception {
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is looked at, and it matches if its message or its title
            // contains the text.
            return dialog != null && dialog.isShowing() && (message(dialog).contains(text)
                    || String.valueOf(shadowOf(dialog).getTitle()).contains(text));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent awaitStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it found; getNextStartedActivity removes it
        // from the queue, so each call returns the following one.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
