package com.mireria.utopicstandart.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mireria.utopicstandart.R;

/**
 * One progress dialog at a time (layout custom_dialog, as ControlNavigationActivity's own
 * disconnecting dialog); showing another closes the current one. None can be dismissed with Back.
 * Only the sending dialog closes itself, after SENDING_TIMEOUT_MS (longer than the 7.5 s
 * DeviceAdvancedSettings keeps it up); the others are closed by their callers with
 * finishAlertView(). Headers: searching actSearching, disconnecting actDisconnecting, learning
 * actNewDevice; sending and empty show the spinner alone (no key says "sending").
 */
public class ProgressDialogHelper {

    public static final long SENDING_TIMEOUT_MS = 10000;

    private static Dialog currentDialog;
    private static Activity currentOwner;

    public static void showSendingDialog(Activity activity) {
        show(activity, null, SENDING_TIMEOUT_MS);
    }

    public static void showSendingDialogNoTimeout(Activity activity) {
        show(activity, null, 0);
    }

    public static void showSendingDialogWithoutTimeout(Activity activity) {
        showSendingDialogNoTimeout(activity);
    }

    public static void showEmptyDialog(Activity activity) {
        show(activity, null, 0);
    }

    public static void showSearchingDialog(Activity activity) {
        show(activity, "actSearching", 0);
    }

    public static void showLearningDialog(Activity activity) {
        show(activity, "actNewDevice", 0);
    }

    public static void showDisconnectingDialog(Activity activity) {
        show(activity, "actDisconnecting", 0);
    }

    /**
     * Closes the shown dialog, if any. From another thread (OtpUserActivity's Timer) the close is
     * posted to the main thread.
     */
    public static void finishAlertView() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            close(null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    close(null);
                }
            });
        }
    }

    private static void show(Activity activity, String key, long timeoutMs) {
        close(null);
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        TextView header = dialog.findViewById(R.id.txtHeader);
        if (key == null) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(TranslationManager.getInstance().getWord(key));
        }
        RotateLoading loading = dialog.findViewById(R.id.rotateloading);
        loading.setLoadingColor(Color.argb(255, 125, 125, 125));
        loading.start();
        dialog.show();
        currentDialog = dialog;
        currentOwner = activity;
        if (timeoutMs > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    close(dialog);
                }
            }, timeoutMs);
        }
    }

    /**
     * Closes the current dialog; with only != null, only when that dialog is still the current one.
     * A dialog whose activity is already destroyed has lost its window and is just forgotten.
     */
    private static void close(Dialog only) {
        if (currentDialog == null || (only != null && only != currentDialog)) return;
        if (currentDialog.isShowing() && !currentOwner.isDestroyed()) currentDialog.dismiss();
        currentDialog = null;
        currentOwner = null;
    }
}
