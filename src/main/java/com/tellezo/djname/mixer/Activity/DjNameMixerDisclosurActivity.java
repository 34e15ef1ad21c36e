/*
 * Shows the first-run disclosure and routes its three clickable views through one onClick. The
 * privacy and terms texts pass their static URI strings to AdConstants.privacyuriparse. The accept
 * button records acceptance in AppPref, opens StartActivity and finishes, so pressing back does
 * not return to this screen.
 */
package com.tellezo.djname.mixer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellezo.djname.mixer.AdConstants;
import com.tellezo.djname.mixer.R;

/**
 * First-run screen: shows the disclosure with links to the privacy policy and the terms, and
 * opens the home screen once the user accepts.
 */
public class DjNameMixerDisclosurActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Public and static, so other code can open the same links; HomeScreenTest checks the home
     * menu's links against these two fields.
     */
    public static String strPrivacyUri = "https://app.example/privacy-policy";
    public static String strTermsUri = "https://app.example/terms-of-service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclosur);
        findViewById(R.id.txtPrivacy).setOnClickListener(this);
        findViewById(R.id.txtTerms).setOnClickListener(this);
        findViewById(R.id.btnAccept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtPrivacy:
                AdConstants.privacyuriparse(strPrivacyUri, this);
                break;
            case R.id.txtTerms:
                AdConstants.privacyuriparse(strTermsUri, this);
                break;
            case R.id.btnAccept:
                // The flag is saved before navigating, so it is already stored when StartActivity
                // starts.
                AppPref.setTermsAccept(this, true);
                startActivity(new Intent(this, StartActivity.class));
                finish();
                break;
        }
    }
}
