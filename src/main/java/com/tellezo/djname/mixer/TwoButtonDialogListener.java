/*
 * Callback for the consent dialog: onOk reports whether personalized was chosen, and onCancel
 * reports Cancel.
 */
package com.tellezo.djname.mixer;

public interface TwoButtonDialogListener {
    void onOk(boolean personalized);
    void onCancel();
}
