package com.tellezo.djname.mixer.audiomerger;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One loading dialog shared by the screens that wait for ffmpeg or the speech engine.
 */
public class CDialog {
    private static ProgressDialog progressDialog;

    public static void showLoading(Context context) {
        // Dismisses any earlier dialog first, so only one is tracked at a time and none stays
        // showing without a reference.
        hideLoading();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
