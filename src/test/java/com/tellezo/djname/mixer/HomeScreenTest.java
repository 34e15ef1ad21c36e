/*
 * Robolectric tests of StartActivity, the home screen that lists saved mixes from DJ Name
 * Mixer/Merged. Each test writes small fake mp3 files with chosen modification times and starts
 * the activity. It lays out the RecyclerView by hand so that rows exist, and drives the row and
 * overflow popup menus through helper methods. It then checks the launched intents, the dialogs,
 * the files on disk and the recorded MediaStore deletes. setUp resets shared static state so that
 * each test starts with an empty list and the default ad flag.
 */
package com.tellezo.djname.mixer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.tellezo.djname.mixer.Activity.DjNameMixerDisclosurActivity;
import com.tellezo.djname.mixer.Activity.MainActivity;
import com.tellezo.djname.mixer.Activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private File merged;
    private ActivityController<StartActivity> ctl;
    private StartActivity a;

    @Before
    public void setUp() {
        // The folder the home screen reads; it is created first so that mix() can write into it
        // before start().
        merged = new File(Environment.getExternalStorageDirectory(), "DJ Name Mixer/Merged");
        merged.mkdirs();
        // ringtones is a static list, so names left by an earlier test would otherwise still be
        // listed.
        StartActivity.ringtones.clear();
        AdConstants.npaflag = false;
        // FileProvider caches its roots per authority, but each test has a new external folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The file's bytes are "ID3" plus the name, so assertOpens can tell files apart. The time is
     * given in seconds: mix("old", 1000) is stamped 1,000,000 ms, which makes it older than
     * mix("new", 3000).
     */
    private File mix(String name, int second) throws Exception {
        File f = new File(merged, name + ".mp3");
        Files.write(f.toPath(), ("ID3" + name).getBytes());
        f.setLastModified(second * 1000L);
        return f;
    }

    /**
     * setup() takes the activity through create, start, resume and visible; idling the main looper
     * then runs anything posted during startup before the assertions.
     */
    private void start() {
        ctl = Robolectric.buildActivity(StartActivity.class).setup();
        a = ctl.get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at 320 by 300 px so that the RecyclerView creates views for
     * the rows that fit; rows below that height are not children.
     */
    private RecyclerView list() {
        RecyclerView l = a.findViewById(R.id.recyleToneList);
        l.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(300, EXACTLY));
        l.layout(0, 0, 320, 300);
        return l;
    }

    /**
     * Names shown in the visible rows, top to bottom, read from each row's pretv text.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        RecyclerView l = list();
        for (int i = 0; i < l.getChildCount(); i++)
            names.add(((TextView) l.getChildAt(i).findViewById(R.id.pretv)).getText().toString());
        return names;
    }

    /** Clicks the item with this id in the popup menu on screen (the support PopupMenu's list). */
    private static void pick(int id) {
        // Idling lets the popup window attach. It is then the newest root view in
        // WindowManagerGlobal's private mViews list, and its ListView is searched for.
        shadowOf(getMainLooper()).idle();
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = find(roots.get(roots.size() - 1));
        // Items are matched by id, not by position, so the order in the menu resource does not
        // matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        fail("no menu item " + id);
    }

    /**
     * Depth-first search that returns the first ListView found under v, or null.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Opens the toolbar's overflow popup and clicks the item with this id.
     */
    private void menu(int id) {
        a.findViewById(R.id.ic_more).performClick();
        pick(id);
    }

    /**
     * row is a child index among the visible rows, so 0 is the newest mix.
     */
    private void rowMenu(int row, int id) {
        list().getChildAt(row).findViewById(R.id.more).performClick();
        pick(id);
    }

    /** The content URI opens the file itself. */
    private void assertOpens(File f, Uri uri) throws Exception {
        // The URI must use the app's FileProvider authority rather than a file: URI; reading up to
        // 100 bytes is enough for these short fixture files.
        assertEquals("content", uri.getScheme());
        assertEquals("com.tellezo.djname.mixer.provider", uri.getAuthority());
        InputStream in = a.getContentResolver().openInputStream(uri); // not closed: Robolectric's close needs --add-opens
        byte[] got = new byte[100];
        assertEquals(new String(Files.readAllBytes(f.toPath())), new String(got, 0, in.read(got)));
    }

    @Test
    public void listsNewestFirstWithoutExtension_showsEmptyText_rereadsOnResume() throws Exception {
        start();
        // With the folder empty, the empty view is shown and there are no rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(0, rows().size());
        mix("old", 1000);
        mix("new", 3000);
        mix("mid", 2000);
        // Files added after start appear only when onResume rereads the folder. The order follows
        // the modification times 3000, 2000 and 1000 s, not the order the files were written, and
        // the .mp3 extension is dropped.
        ctl.pause().resume();
        assertEquals(Arrays.asList("new", "mid", "old"), rows());
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void rowClickPlaysTheFileThroughTheFileProvider() throws Exception {
        // With two files, row 0 being song shows that the click plays the newest file.
        mix("old", 1000);
        File song = mix("song", 2000);
        start();
        list().getChildAt(0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The player intent carries the audio/mp3 type and a read grant, so the receiving app can
        // open the content URI.
        assertEquals("audio/mp3", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertOpens(song, play.getData());
    }

    @Test
    public void shareSendsTheFileProviderUriInAChooser() throws Exception {
        File song = mix("song", 1000);
        start();
        // The share item wraps an ACTION_SEND in a chooser; its stream extra must open the same
        // bytes as the file.
        rowMenu(0, R.id.share_popup);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertOpens(song, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameRefusesEmptyAndTakenNames_elseRenamesOnDiskAndInList() throws Exception {
        // x is named "a" and is the newest, so it is row 0 and the rename field is prefilled with
        // its name without the extension.
        File b = mix("b", 1000);
        File x = mix("a", 2000);
        start();
        rowMenu(0, R.id.rename_popup);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.editText);
        assertEquals("a", name.getText().toString());
        // An empty name and the name of another existing mix are each refused with an error on the
        // field; the dialog stays open and both files stay in place.
        for (String[] refused : new String[][]{{"", a.getString(R.string.filename)}, {"b", a.getString(R.string.file_exist)}}) {
            name.setText(refused[0]);
            d.findViewById(R.id.okay).performClick();
            assertEquals(refused[1], name.getError());
            assertTrue(d.isShowing() && x.exists() && b.exists());
        }
        name.setText("c");
        d.findViewById(R.id.okay).performClick();
        // A valid name closes the dialog, moves the file to c.mp3 and refreshes the list; c keeps
        // the later time, so it is listed before b.
        assertFalse(d.isShowing());
        assertFalse(x.exists());
        assertTrue(new File(merged, "c.mp3").exists());
        assertEquals(Arrays.asList("c", "b"), rows());
    }

    @Test
    public void deleteAfterConfirmRemovesFileMediaStoreEntryAndRow() throws Exception {
        File b = mix("b", 1000);
        mix("a", 2000);
        // Robolectric's FakeMediaProvider refuses deletes on a collection URI; a real one deletes the matching rows
        ShadowContentResolver.registerProviderInternal("media", null);
        start();
        // Row 1 is b, the older file; nothing is deleted until the confirm dialog's positive
        // button is pressed.
        rowMenu(1, R.id.delete_popup);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(b.exists());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(b.exists());
        assertEquals(Arrays.asList("a"), rows());
        // The MediaStore entry is removed with a delete on the external audio table, and the
        // file's absolute path is the only selection argument.
        ShadowContentResolver.DeleteStatement del = shadowOf(a.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, del.getUri());
        assertArrayEquals(new String[]{b.getAbsolutePath()}, del.getSelectionArgs());
    }

    @Test
    public void rateUsFormMailsFeedback_thenSaysAlreadySubmitted() {
        // Submitting 2 stars with text starts a mail intent for a result whose body begins with
        // the feedback. Opening the item again then only shows a toast, because the latest dialog
        // is still the first one.
        start();
        menu(R.id.rateus);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
        ((EditText) rating.findViewById(R.id.dialog_rating_feedback)).setText("Louder");
        rating.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        ShadowActivity.IntentForResult mail = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("mailto:feedback@app.example", mail.intent.getDataString());
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Louder"));
        menu(R.id.rateus);
        assertEquals("Already Submitted", ShadowToast.getTextOfLatestToast());
        assertSame(rating, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuSharesAppAndOpensPrivacyAndTerms() {
        start();
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("DJ Name Mixer"));
        // Each pair is a menu item id and the link it must open, taken from the disclosure
        // screen's fields so both screens use the same links.
        for (Object[] link : new Object[][]{{R.id.privarcypolicy, DjNameMixerDisclosurActivity.strPrivacyUri},
                {R.id.termsofService, DjNameMixerDisclosurActivity.strTermsUri}}) {
            menu((Integer) link[0]);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        // With activity checking on, startActivity throws for an intent that no activity resolves,
        // so the last call passes only if the menu handler copes with that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens web links
        menu(R.id.termsofService); // and no crash
    }

    @Test
    public void adSettingsChoiceIsStoredAndSetsNpaflag() {
        start();
        menu(R.id.settings);
        Dialog d = ShadowDialog.getLatestDialog();
        // Non-personalized plus OK sets the static npaflag and stores NON_PERSONALIZED with the
        // consent SDK; choosing personalized afterwards reverses both values.
        d.findViewById(R.id.radioNonPersonalized).performClick();
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(AdConstants.npaflag);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
        menu(R.id.settings);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.radioPersonalized).performClick();
        d.findViewById(R.id.btnOk).performClick();
        assertFalse(AdConstants.npaflag);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
    }

    @Test
    public void addButtonOpensMixer_andHidesAndShowsOnScroll() throws Exception {
        // Twelve rows are more than the 300 px list can show, so the list can scroll.
        for (int i = 0; i < 12; i++) mix("m" + i, 1000 + i);
        start();
        a.findViewById(R.id.fabNew).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // The add button starts MainActivity for a result.
        assertEquals(MainActivity.class.getName(), next.intent.getComponent().getClassName());
        View fab = a.findViewById(R.id.fabNew);
        // Scrolling down moves the button down by dip2px(a, 90), and scrolling back returns it to
        // 0; each one-second idle lets the animation finish.
        list().scrollBy(0, 100);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(StartActivity.dip2px(a, 90), fab.getTranslationY(), 0.5);
        list().scrollBy(0, -100);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, fab.getTranslationY(), 0.5);
    }

    @Test
    public void neverAskAgainShowsSettingsAlert_okOpensSettings_returnAsksAgain() {
        start();
        // The home screen asks for three permissions when it starts.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);
        // -1 is PERMISSION_DENIED. With no rationale set, which is the shadow's default, this
        // counts as "never ask again": an alert is shown and no new request is made.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(alert.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        // Settings are opened for a result with request code 1005, and receiving that result makes
        // the activity request the permissions again.
        assertEquals(1005, settings.requestCode);
        shadowOf(a).receiveResult(settings.intent, 0, null);
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void plainDenialAsksAgainAtOnce() {
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        for (String p : asked.requestedPermissions)
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        // With a rationale available for every permission, denying only the third is a plain
        // denial: the same permissions are requested again at once and no alert is shown.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, -1});
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertArrayEquals(asked.requestedPermissions, again.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
