/*
 * Loads the native library that supplies the ad unit strings and publisher id as static fields. It
 * also shows a non-cancelable consent dialog that reports the radio choice through
 * TwoButtonDialogListener, opens a privacy link, and maps the stored consent status onto npaflag.
 * Call setnpa once consent is known so npaflag reflects it.
 */
package com.tellezo.djname.mixer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.tellezo.djname.mixer.Activity.DjNameMixerDisclosurActivity;

public class AdConstants
{
    static {
        // Static initializers run in text order, so the library is loaded before the fields below
        // call their native getters.
        System.loadLibrary("native-lib");
    }
    public static String AD_Banner = strADBANNER();
    public static String AD_Full = strADFULL();
    /**
     * A one-element array holding the native publisher id.
     */
    public static String[] publisherIds = {strPUBLISHERID()};
    /**
     * Set only by setnpa: true for non-personalized consent.
     */
    public static boolean npaflag=false;
    public static boolean isAdShown=false;

    public static void showPersonalizeDialog(boolean showConsentOptions, Context context, String title, String desc1, String desc2, String desc3, final TwoButtonDialogListener twoButtonDialogListener) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_addmob);
        // Not cancelable, so back presses and outside taps can't close it; only Cancel or OK
        // dismiss it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDesc1 = dialog.findViewById(R.id.txtDesc1);
        TextView txtDesc2 = dialog.findViewById(R.id.txtDesc2);
        TextView txtDesc3 = dialog.findViewById(R.id.txtDesc3);

        RadioButton radioPersonalized = dialog.findViewById(R.id.radioPersonalized);
        RadioButton radioNonPersonalized = dialog.findViewById(R.id.radioNonPersonalized);
        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnOk = dialog.findViewById(R.id.btnOk);

        txtTitle.setText(title);
        txtDesc1.setText(desc1);
        txtDesc2.setText(desc2);
        txtDesc3.setText(desc3);

        TextView txtprivacy=dialog.findViewById(R.id.txtprivacy);
        txtprivacy.setText("Learn how "+ context.getResources().getString(R.string.app_name) +" and our partners collect and use data.");
        txtprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdConstants.privacyuriparse(DjNameMixerDisclosurActivity.strPrivacyUri,context);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                twoButtonDialogListener.onCancel();
            }
        });

        // When consent options are not requested, the radios are pre-checked from the stored
        // status; any status other than PERSONALIZED or NON_PERSONALIZED leaves both unchecked.
        if (!showConsentOptions) {
            Log.d(" consentStatus setti",""+ConsentInformation.getInstance(context).getConsentStatus());

            radioNonPersonalized.setChecked(ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED);
            radioPersonalized.setChecked(ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything but the personalized radio, including no selection, reports false; the
                // listener runs before the dialog is dismissed.
                if ( radioGroup.getCheckedRadioButtonId() == R.id.radioPersonalized) {
                    twoButtonDialogListener.onOk(true);
                } else {
                    twoButtonDialogListener.onOk(false);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void privacyuriparse(String privacyurl, Context context) {
        Uri webpage = Uri.parse(privacyurl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Opens the link as a separate document with no back-stack history.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try{
            context.startActivity(intent);
        }catch (ActivityNotFoundException e){
            // The fallback drops the flags and always uses strPrivacyUri, whatever privacyurl was
            // passed.
            Intent defaultbrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DjNameMixerDisclosurActivity.strPrivacyUri));
            context.startActivity(defaultbrowserIntent);
        }
    }

    private static native String strADFULL();

    private static native String strADBANNER();

    public static void setnpa(Context context){

        // PERSONALIZED clears the flag and NON_PERSONALIZED sets it; any other status, such as
        // UNKNOWN, leaves npaflag unchanged.
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED) {
            npaflag=false;
        }
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            npaflag = true;
        }
        Log.d("consentStatus setting",""+ConsentInformation.getInstance(context).getConsentStatus());

    }
    private static native String strPUBLISHERID();
}
