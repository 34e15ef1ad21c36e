/*
 * Lists the merged audio files kept in the app-named folder's Merged subfolder on external
 * storage, newest first, and lets the user play, share, rename or delete each one. onCreate asks
 * for storage and microphone permissions, wires the views, fills the static name list ringtones
 * from disk and hands it to RingAdapter, and onResume reloads it so new files show up. An overflow
 * menu offers rating, sharing, policy links and ad-consent settings. Static helpers load an AdMob
 * interstitial from the static maincontext and, through BackPressedAd and BackScreen, show it and
 * then hand control to a caller's listener.
 */
package com.tellezo.djname.mixer.Activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tellezo.djname.mixer.AdConstants;
import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.TwoButtonDialogListener;
import com.tellezo.djname.mixer.adBackScreenListener;
import com.tellezo.djname.mixer.audiomerger.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Implements both click interfaces so the back button, the floating button and the overflow popup
 * menu all route into this activity's own onClick and onMenuItemClick.
 */
public class StartActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    LinearLayout back;
    private static final int REQUEST = 112;
    public static LinearLayout recycleRel;
    RelativeLayout headerLayout;
    FloatingActionButton fabNew;
    /**
     * Holds file names without their extension; row actions later rebuild each path by adding
     * ".mp3". Being static, it is shared by every instance, and each getRingtones call clears it
     * and refills it.
     */
    public static ArrayList<String> ringtones = new ArrayList<>();
    /**
     * Static so the static LoadAd can build an ad from it; onCreate stores the current activity
     * here.
     */
    static Context maincontext;
    TextView headingMain, emptyTxt;
    RecyclerView recyclerView;
    RingAdapter ringAdapter;
    AlertDialog mMyDialog;
    boolean sameName = false;
    String title = "If you enjoy using DJ Name Mixer - Add your name in song App, would you mind taking a moment to rate it? It won\u2019t take more than a minute.";
    String playStoreUrl = "";
    private boolean isRotating = false;
    /**
     * Scroll state of the floating button: -1 means shown, 0 means an animation is running, and 1
     * means it has been moved down out of view.
     */
    private int isXHidden = -1;
    private int isYHidden = -1;
    /**
     * Rotation time in milliseconds for the floating button. With 400, the delay that mFabRotation
     * uses to clear its flag works out to 0.
     */
    private static int TRANSLATION_FLOATING = 400;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is read from disk right after the permission request, whose result arrives
        // later. On a first run without storage access the list can therefore come up empty until
        // onResume reloads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        askForPermission();
        findViews();
        getRingtones();
        // LoadAd builds the InterstitialAd from maincontext, so it is set to this activity first.
        maincontext = this;
        LoadAd();

        ringAdapter = new RingAdapter();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(ringAdapter);
        refreshRingAdapter();

    }

    /**
     * Asked for all together in one request; onRequestPermissionsResult handles the answers under
     * the same REQUEST code.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Rereads the folder on every return, for example after MainActivity has saved a new mix, so
     * the list and the empty-state text match the disk.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getRingtones();
        ringAdapter.notifyDataSetChanged();
        refreshRingAdapter();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // If the list panel is showing, back hides it and the header and stays on this screen;
            // otherwise it closes the activity.
            case R.id.back:
                headingMain.setText(R.string.app_name);
                if (recycleRel.getVisibility() == View.VISIBLE) {
                    recycleRel.setVisibility(View.GONE);
                    back.setVisibility(View.GONE);
                    headerLayout.setBackgroundColor(Color.TRANSPARENT);
                    headerLayout.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;

            case R.id.fabNew:
                // Request code 12 is not handled in onActivityResult; the list is refreshed by
                // onResume instead.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivityForResult(intent, 12);
                break;
        }
    }

    @SuppressLint("WrongConstant")
    private void findViews() {

        back = findViewById(R.id.back);
        fabNew = findViewById(R.id.fabNew);
        headingMain = findViewById(R.id.headingMain);
        headerLayout = findViewById(R.id.headerLayout);
        recycleRel = findViewById(R.id.recycleRel);
        LinearLayout more = findViewById(R.id.ic_more);
        recyclerView = findViewById(R.id.recyleToneList);
        emptyTxt = findViewById(R.id.emptyView);

        back.setOnClickListener(this);
        fabNew.setOnClickListener(this);

        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(StartActivity.this, v);
                popup.setOnMenuItemClickListener(StartActivity.this);
                popup.inflate(R.menu.activity_main);
                popup.show();
                Menu popupMenu = popup.getMenu();
                // The consent settings entry is shown only when the consent library reports the
                // user as in the EEA or of unknown location.
                if (ConsentInformation.getInstance(StartActivity.this).isRequestLocationInEeaOrUnknown()) {
                    popupMenu.findItem(R.id.settings).setVisible(true);
                } else {
                    popupMenu.findItem(R.id.settings).setVisible(false);
                }
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        // A 4 dp lift while the list moves gives the button a shadow, and it drops
                        // back to 0 once scrolling is idle. Elevation exists only from Lollipop
                        // on, hence the version check.
                        fabNew.animate().translationZ(dip2px(StartActivity.this, 4));
                    } else {
                        fabNew.animate().translationZ(0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hiding starts only for a downward move of more than 20 px while the button is
                // fully shown. Setting the state to 0 first blocks any new trigger until the
                // listener marks it 1 at the end or on cancel.
                if (dy > 20 && isYHidden == -1) {
                    if (isXHidden == -1) {
                        isYHidden = 0;
                        mFabRotation(true, TRANSLATION_FLOATING);
                        // The second identical call has no effect, because isRotating stays true
                        // until the task posted by the first call runs.
                        mFabRotation(true, TRANSLATION_FLOATING);

                        fabNew.animate().translationY(dip2px(StartActivity.this, 90));
                        fabNew.animate().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isYHidden = 1;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                                isYHidden = 1;

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                } else if (dy < -20) {
                    // The button is shown again only once it is fully hidden, when the state is 1.
                    // An upward move during the hide animation is ignored.
                    if (isYHidden == 1) {
                        if (isXHidden == -1) {
                            isYHidden = 0;
                            mFabRotation(false, TRANSLATION_FLOATING);
                            mFabRotation(false, TRANSLATION_FLOATING);

                            fabNew.animate().translationY(0);
                            fabNew.animate().setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    isYHidden = -1;

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    isYHidden = -1;
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                        }
                    }
                }
            }
        });
    }

    /**
     * Turns density-independent pixels into whole pixels, rounding to the nearest. For example, 90
     * dp at density 3.0 gives 90 * 3.0 + 0.5 = 270.5, which the cast makes 270.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Posts to a Handler bound to the calling thread's looper, so it must be called from the UI
     * thread, as mFabRotation is.
     */
    public void addUIThreadTask(Runnable runnable, long delay) {
        new Handler().postDelayed(runnable, delay);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rateus:
                showDialog();
                return true;
            case R.id.share:
                shareapp();
                return true;
            case R.id.privarcypolicy:
                uriparse(DjNameMixerDisclosurActivity.strPrivacyUri);
                return true;
            case R.id.termsofService:
                uriparse(DjNameMixerDisclosurActivity.strTermsUri);
                return true;
            case R.id.settings:
                NPAshowDialog();
                return true;

            default:
                return false;
        }
    }

    private void NPAshowDialog() {
        // After the user chooses, the consent status is stored through the consent library and
        // AdConstants.setnpa is called. The flag that LoadAd reads is presumably updated there,
        // and it affects later ad requests only. Cancel changes nothing.
        AdConstants.showPersonalizeDialog(false,
                StartActivity.this,
                getString(R.string.app_name),
                getString(R.string.app_description1),
                getString(R.string.app_description2),
                getString(R.string.app_description3), new TwoButtonDialogListener() {
                    @Override
                    public void onOk(boolean isPersonalized) {
                        if (isPersonalized) {
                            ConsentInformation.getInstance(StartActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        } else {
                            ConsentInformation.getInstance(StartActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        }
                        AdConstants.setnpa(StartActivity.this);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Opens the link in a separate task that stays out of the back stack. If no app can handle it,
     * the privacy policy link is opened instead, whichever URL was passed in; if that fails too,
     * nothing opens.
     */
    public void uriparse(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DjNameMixerDisclosurActivity.strPrivacyUri)));
            } catch (ActivityNotFoundException e1) {
                Log.d("", e1.toString());
            }
        }
    }

    /**
     * If the folder is missing or unreadable, listFiles returns null and Arrays.sort throws
     * NullPointerException. The catch swallows it, so the list stays empty from the clear and the
     * empty-state text shows.
     */
    private void getRingtones() {
        try {
            ringtones.clear();
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appName = getResources().getString(R.string.app_name);
            File dir = new File(rootPath + "/" + appName + "/" + "Merged");
            File[] files = dir.listFiles();
            // Sorting happens before the names are taken, because the extension is stripped after
            // that and only the names are kept.
            Arrays.sort(files, new NewestFirstComparator());
            for (File file : files) {
                // Two files that differ only in extension give equal names here.
                ringtones.add(Const.removeExtension(file.getName()));
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Only switches the empty-state text; the caller must notify the adapter about the data
     * itself.
     */
    @SuppressLint("WrongConstant")
    public void refreshRingAdapter() {
        if (ringtones.size() == 0) {
            emptyTxt.setVisibility(View.VISIBLE);
        } else {
            emptyTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts by last-modified time in descending order. A file modified at 2000 ms comes before one
     * at 1000 ms, since compare returns -1, and equal times return 0.
     */
    class NewestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            } else if (file1.lastModified() < file2.lastModified()) {
                return +1;
            } else {
                return 0;
            }
        }
    }

    public void shareapp() {
        // Text shared through the chooser. playStoreUrl is appended at its end, so an empty value
        // leaves only the description.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DJ Name Mixer - Add your name in song");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "DJ Name Mixer - Add your name in song\n\n" +
                    "- Generates DJ music mixer by mixing two audios, written name or recorded audio by you.\n" +
                    "- It is very easy to use and user friendly interface.\n" +
                    "- Contains in-built 15+ tracks or sounds.\n" +
                    "- Can share generated mixer and also set it as ringtone or notification tone.\n\n"
                    + playStoreUrl);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }

    /**
     * Opens a mailto intent whose body is the user's feedback followed by device maker, model and
     * Android release, to help with triage. Any failure is logged and dropped, and request code 9
     * gets no handling in onActivityResult.
     */
    public void EmailUs(String str) {
        try {
            String model = Build.MODEL;
            String brand = Build.MANUFACTURER;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("mailto:feedback@app.example");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Your Suggestion - " + getString(R.string.app_name) + "(" + getPackageName() + ")");
            intent.putExtra(Intent.EXTRA_TEXT, str + "\n\nDevice Manufacturer : " + brand + "\n" + "Device Model : " + model + "\n" + "Android Version : " + Build.VERSION.RELEASE);
            intent.setData(data);
            startActivityForResult(intent, 9);
        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }


    private void showDialog() {
        // The "shownever" flag is set only when feedback is submitted through the form. Once it is
        // set, the rate entry shows a toast instead of the dialog.
        final SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("com.tellezo.djname.mixer", Context.MODE_PRIVATE);
        // The dialog is built even when it will not be shown, because the flag check comes after
        // build.
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .session(1)
                .title(title)
                .threshold(4.0f)
                .icon(getResources().getDrawable(R.mipmap.ic_launcher))
                .titleTextColor(R.color.bg_all)
                .negativeButtonText("Never")
                .positiveButtonTextColor(R.color.bg_all)
                .negativeButtonTextColor(R.color.bg_all)
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .ratingBarColor(R.color.bg_all)
                .playstoreUrl(playStoreUrl)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        EmailUs(feedback);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("shownever", true);
                        editor.commit();
                    }
                }).build();
        if (sharedpreferences.getBoolean("shownever", false)) {
            Toast.makeText(StartActivity.this, "Already Submitted", Toast.LENGTH_SHORT).show();
        } else {
            ratingDialog.show();
        }
    }

    /**
     * An inner, non-static class, so it reads the outer ringtones list and uses the activity's
     * resources and startActivity.
     */
    private class RingAdapter extends RecyclerView.Adapter<RingAdapter.ItemRowHolder> {

        @NonNull
        @Override
        public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ring_item, null));
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onBindViewHolder(@NonNull ItemRowHolder holder, @SuppressLint("RecyclerView") final int pos) {
            // pos is the position at bind time and is captured by every click handler below. The
            // handlers index ringtones with it, so they rely on the list order not changing
            // between binding and clicking.
            holder.tv.setText(ringtones.get(pos));
            holder.playPause.setVisibility(View.VISIBLE);
            holder.ticked.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);

            holder.tvLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the file in an outside app. From API 22 on, a FileProvider content URI
                    // with read permission is used, and older versions get a plain file URI.
                    // NEW_TASK lets the viewer open in its own task.
                    String rootPath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    String appName = getResources().getString(R.string.app_name);
                    String mergeAudioName = ringtones.get(pos);
                    File fin = new File(rootPath + "/" + appName + "/" + "Merged" + "/" + mergeAudioName + ".mp3");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.tellezo.djname.mixer.provider", fin), "audio/mp3");
                    else {
                        intent.setDataAndType(Uri.fromFile(fin), "audio/mp3");
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            });

            holder.more.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(StartActivity.this, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.share_popup:
                                    String rootPath = Environment.getExternalStorageDirectory()
                                            .getAbsolutePath();
                                    String appName = getResources().getString(R.string.app_name);
                                    String mergeAudioName = ringtones.get(pos);
                                    File fin = new File(rootPath + "/" + appName + "/" + "Merged" + "/" + mergeAudioName + ".mp3");
                                    Log.i("kk", "onClick: " + fin);
                                    Intent shareApp = new Intent(Intent.ACTION_SEND);
                                    shareApp.setType("audio/*");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        // Both puts use the same key, so only the later
                                        // FileProvider content URI reaches the receiving app.
                                        shareApp.putExtra(Intent.EXTRA_STREAM, fin);
                                        shareApp.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.tellezo.djname.mixer.provider", fin));
                                    } else {
                                        shareApp.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fin));
                                    }
                                    shareApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(shareApp, "Share audio File"));
                                    return true;
                                case R.id.rename_popup:
                                    final Dialog dialog = new Dialog(StartActivity.this);
                                    Log.i("gg", "onClick: " + dialog);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.rename_d);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    final EditText editText = dialog.findViewById(R.id.editText);
                                    Button okay = dialog.findViewById(R.id.okay);
                                    Button cancel = dialog.findViewById(R.id.cancel);

                                    editText.setText(ringtones.get(pos));
                                    okay.setOnClickListener(new View.OnClickListener() {
                                        @SuppressLint("NewApi")
                                        @Override
                                        public void onClick(View v) {
                                            String changedName = editText.getText().toString();

                                            // Only a wholly empty name or a single space is
                                            // rejected here; longer blank names pass on to
                                            // renameTo.
                                            if (changedName.equals("") || changedName.equals(" ")) {
                                                editText.setError(getResources().getString(R.string.filename));
                                                return;
                                            }
                                            // The new name is compared with every listed name,
                                            // including the row's own. Entering the current name
                                            // unchanged is therefore reported as an existing file.
                                            for (int i = 0; i <= ringtones.size() - 1; i++) {
                                                if (Objects.equals(changedName, ringtones.get(i))) {
                                                    editText.setError(getResources().getString(R.string.file_exist));
                                                    // sameName is an activity field, and its value comes
                                                    // from the last comparison the loop made before
                                                    // stopping.
                                                    sameName = true;
                                                    break;
                                                } else {
                                                    sameName = false;
                                                }
                                            }
                                            if (!sameName) {
                                                String rootPath = Environment.getExternalStorageDirectory()
                                                        .getAbsolutePath();
                                                String appName = getResources().getString(R.string.app_name);
                                                String mergeAudioName = ringtones.get(pos);
                                                File fin = new File(rootPath + "/" + appName + "/" + "Merged" + "/" + mergeAudioName + ".mp3");
                                                File fout = new File(rootPath + "/" + appName + "/" + "Merged" + "/" + changedName + ".mp3");

                                                // A name the file system refuses is reported
                                                // like an empty one, and the list keeps the old name.
                                                if (!fin.renameTo(fout)) {
                                                    editText.setError(getResources().getString(R.string.filename));
                                                    return;
                                                }
                                                // The name is changed in place at the same position,
                                                // so the list keeps its order, even though the
                                                // renamed file may now be the newest on disk.
                                                ringtones.set(pos, changedName);
                                                refreshRingAdapter();
                                                notifyDataSetChanged();
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    return true;
                                case R.id.delete_popup:
                                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(StartActivity.this);
                                    adb.setTitle(getResources().getString(R.string.dlg_confm));
                                    adb.setMessage(getResources().getString(R.string.dlg_delete_msg));

                                    // Removes the file from disk, hands it to Const.deleteFile,
                                    // then removes the name at pos and redraws the list and the
                                    // empty-state text.
                                    class DeleteConfirmListener implements DialogInterface.OnClickListener {
                                        public void onClick(DialogInterface dialog, int id) {
                                            String pathForFile = Environment.getExternalStorageDirectory()
                                                    .getAbsolutePath() + "/" + getResources().getString(R.string.app_name)+ "/" + "Merged" +"/"+ ringtones.get(pos) + ".mp3";
                                            Log.i("kkk", "onClick: "+pathForFile);
                                            File file = new File(pathForFile);
                                            file.delete();
                                            Const.deleteFile(StartActivity.this,file,"audio/*");
                                            ringtones.remove(pos);
                                            Toast.makeText(StartActivity.this, getResources().getString(R.string.success_file_delete), Toast.LENGTH_SHORT).show();
                                            notifyDataSetChanged();
                                            refreshRingAdapter();
                                        }
                                    }
                                    adb.setPositiveButton(getResources().getString(R.string.okay), new DeleteConfirmListener());

                                    class DeleteCancelListener implements DialogInterface.OnClickListener {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }
                                    adb.setNegativeButton(getResources().getString(R.string.cancel), new DeleteCancelListener());
                                    adb.show();
                                    // This runs as soon as the dialog appears, before the user
                                    // confirms. The list is redrawn again in the confirm handler.
                                    notifyDataSetChanged();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.inflate(R.menu.popup_menu);
                    popup.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return ringtones.size();
        }

        class ItemRowHolder extends RecyclerView.ViewHolder {

            TextView tv;
            RelativeLayout playPause, tvLay, more;
            ImageView ticked;

            ItemRowHolder(View view) {
                super(view);

                tvLay = view.findViewById(R.id.rel);
                playPause = view.findViewById(R.id.playPause);
                tv = view.findViewById(R.id.pretv);
                ticked = view.findViewById(R.id.ticked);
                more = view.findViewById(R.id.more);
            }
        }
    }

    /**
     * Spins the button one full turn, clockwise or counter-clockwise. isRotating blocks
     * overlapping spins until the posted task clears it after duration minus 400 ms, which is 0 ms
     * with the usual 400.
     */
    private void mFabRotation(boolean isLeftToRight, long duration) {
        if (!isRotating) {
            fabNew.setRotation(0);
            // setRotation(0) first makes each spin start from 0 and end at plus or minus 360, so
            // the button always comes to rest upright.
            float rotation = (isLeftToRight) ? 360 : -360;
            isRotating = true;
            fabNew.animate()
                    .rotation(rotation)
                    .setDuration(duration);
            addUIThreadTask(new Runnable() {
                @Override
                public void run() {
                    isRotating = false;
                }
            }, duration - 400);
        }
    }

    public void askForPermission() {
        // Runtime permission prompts exist only from Marshmallow on. On older versions the
        // permissions are granted at install, and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("Permission length", "onCreate: " + PERMISSIONS.length);
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
            }
        }
    }

    /**
     * Returns false on the first permission not granted. Below Marshmallow, or with a null context
     * or array, it returns true without checking.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1005:
                askForPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST:
                // state 0 means all were granted, 1 means a denial that may be asked again, and 2
                // means the settings alert was shown. For example, a plain denial of microphone
                // access sets 1 and the request is repeated.
                int state = 0;
                for (int i = 0; i < permissions.length; i++) {
                    String per = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Once denied with "don't ask again",
                            // shouldShowRequestPermissionRationale returns false. Asking again
                            // would show nothing, so the user is sent to settings and the loop
                            // stops.
                            if (!shouldShowRequestPermissionRationale(per)) {
                                //DENIED (AND NEVER ASK AGAIN IS CHECKED)
                                show_alert();
                                state = 2;
                                break;
                            }
                            state = 1;
                            //DENIED
                        } else {
                            show_alert();
                            state = 2;
                            break;
                        }
                    }
                }
                if (state == 1) {
                    // Asks again for the whole set returned by the system, including any that were
                    // already granted.
                    ActivityCompat.requestPermissions(this, permissions, REQUEST);
                }
        }
    }
    /**
     * A non-cancellable alert whose OK opens this app's details page in system settings. When the
     * user comes back, onActivityResult sees code 1005 and checks the permissions again.
     */
    public void show_alert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This application requires permission. Please ensure that this is enabled in settings, then press the back button to continue ");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1005);
                mMyDialog.dismiss();
            }
        });
        mMyDialog = builder.show();
    }

    /**
     * Shared by every screen through the static LoadAd and BackPressedAd, so there is one
     * interstitial for the whole process at a time.
     */
    public static InterstitialAd interstitialAd_admob;

    /**
     * Each call replaces interstitialAd_admob with a new ad built from maincontext, so onCreate
     * must have set that context first. Any exception is printed and leaves the ad as it was.
     */
    public static void LoadAd() {
        try {
            Log.d("LoadAd", "AdMob");
            AdRequest adRequest;
            // "npa" set to "1" is AdMob's network extra for asking for non-personalized ads.
            if (AdConstants.npaflag) {
                Log.d("NPA", "" + AdConstants.npaflag);
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                Log.d("NPA", "" + AdConstants.npaflag);
                adRequest = new AdRequest.Builder()
                        .build();
            }
            interstitialAd_admob = new InterstitialAd(maincontext);
            interstitialAd_admob.setAdUnitId(AdConstants.AD_Full);
            interstitialAd_admob.loadAd(adRequest);
            // The listener is set after loadAd; closing the ad leads into BackScreen, which runs
            // the caller's listener.
            interstitialAd_admob.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BackScreen();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static adBackScreenListener mAdBackScreenListener;

    /**
     * Runs the waiting caller's listener, then reloads an ad only if none has been shown yet, when
     * isAdShown is false, and none is ready.
     */
    private static void BackScreen() {
        if (mAdBackScreenListener != null) {
            mAdBackScreenListener.BackScreen();
        }

        if (!AdConstants.isAdShown) {
            if (interstitialAd_admob == null) {
                LoadAd();
            } else {
                if (!interstitialAd_admob.isLoaded()) {
                    LoadAd();
                }
            }
        }
    }

    /**
     * Stores the caller's listener, then either shows the loaded interstitial or goes straight to
     * BackScreen. When the ad is shown, the listener runs only after the user closes it, through
     * onAdClosed.
     */
    public static void BackPressedAd(adBackScreenListener mAdBackScreenListener) {
        StartActivity.mAdBackScreenListener = mAdBackScreenListener;

        if (interstitialAd_admob == null) {
            BackScreen();
        } else {
            if (interstitialAd_admob.isLoaded() && !AdConstants.isAdShown) {

                try {
                    interstitialAd_admob.show();
                } catch (Exception ex) {
                    BackScreen();
                }
                // Set right after the show attempt, even if it failed. From then on, BackPressedAd
                // skips the ad and BackScreen does not reload.
                AdConstants.isAdShown = true;
            } else {
                BackScreen();
            }
        }
    }

}
