/*
 * Shows toasts and modal AlertDialogs, using button labels taken from TranslationManager. Each
 * dialog button reports to the handler passed in. hideKeyboard closes the soft keyboard for the
 * window of the focused view.
 */
package com.mireria.utopicstandart.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Toasts, message dialogs and the soft keyboard. The dialogs cannot be dismissed with Back, so
 * every one ends through its handler.
 */
public class UIUtility {

    /**
     * onYes belongs to the positive button and onNo to the negative one.
     */
    public interface ResultHandler {
        void onYes();

        void onNo();
    }

    public interface ResultHandlerOnlyYes {
        void onYes();
    }

    /**
     * Uses the short toast duration.
     */
    public static void ShowToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only one button, so handler.onYes is the only way the dialog ends; the handler must not be
     * null.
     */
    public static void ShowYesDialog(Context context, String title, String message, final ResultHandlerOnlyYes handler) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(TranslationManager.getInstance().getWord("actOk"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onYes();
                    }
                })
                .show();
    }

    public static void ShowYesNoDialog(Context context, String title, String message, ResultHandler handler) {
        // Cancel is the negative button and calls onNo; Ok is the positive button and calls onYes.
        ShowDoubleDialog(context, title, message, TranslationManager.getInstance().getWord("actCancel"),
                TranslationManager.getInstance().getWord("actOk"), handler);
    }

    /**
     * noLabel is the negative button (onNo), yesLabel the positive one (onYes).
     */
    public static void ShowDoubleDialog(Context context, String title, String message, String noLabel, String yesLabel, final ResultHandler handler) {
        // setCancelable(false) blocks both Back and touches outside the dialog, so only the two
        // buttons close it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onNo();
                    }
                })
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onYes();
                    }
                })
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View that is not attached is used; its window token is null,
        // so the hide request names no window.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
