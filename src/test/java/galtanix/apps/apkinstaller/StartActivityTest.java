/*
 * Tests the launcher screen: its two navigation buttons, the rating prompt, the ads and the
 * all-files access dialog. Both the prompt and the interstitial depend on how many times
 * StartActivity has been created, which each test drives by calling start() repeatedly. That count
 * is kept in preferences, so clearing them restarts the cycle. Each test begins with access
 * granted, and the other screen tests reuse setAllFilesAccess to set that state.
 */
package galtanix.apps.apkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.hsalf.smilerating.SmileRating;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with external storage, on which all-files access is granted or not. */
    static void setAllFilesAccess(boolean granted) {
        // Registers an "sdcard" external dir and sets the MANAGE_EXTERNAL_STORAGE app op for this
        // app's uid and package: MODE_ALLOWED grants access and MODE_ERRORED denies it.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private StartActivity start() {
        // Each call creates and fully sets up a new StartActivity, which counts as one more start.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Before
    public void grantAccess() {
        setAllFilesAccess(true);
    }

    @Test
    public void launcherStartsTheScreenWhoseButtonsOpenTheListAndTheFileManager() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must resolve to StartActivity, which makes it the entry point.
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Install opens MainActivity, and the file-manager button opens AppActivity.
        activity.findViewById(R.id.btnInstall).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnFileManager).performClick();
        assertEquals(AppActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingPromptShowsOnEverySecondStartUntilCancelled() {
        start();
        // The first start shows no prompt. The second shows it with 4 preselected.
        assertNull(ShadowDialog.getLatestDialog());
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(4, ((SmileRating) dialog.findViewById(R.id.smile_rating)).getRating());

        // Cancel dismisses it, and the third and fourth starts show nothing, so only one dialog
        // was ever shown.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        start();
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void submitOpensTheStorePageFromFourStarsAndTheFeedbackMailBelow() {
        start();
        StartActivity activity = start();
        // At 4 stars, Submit shows a toast, opens the store page for this package and records in
        // preferences that feedback was shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please give us 5 stars on Google Play!!!", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=galtanix.apps.apkinstaller", store.getDataString());
        assertTrue(activity.preferences.getBoolean(activity.feedbackShownKey, false));

        // Clearing preferences resets both the start count and the shown flag, so the second start
        // after this prompts again.
        activity.preferencesEditor.clear().commit();
        start();
        activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SmileRating rating = dialog.findViewById(R.id.smile_rating);
        // Child 2 of the rating view selects 3. Below 4, Submit opens a mailto chooser instead,
        // and it sets the same flag.
        rating.getChildAt(2).performClick();
        assertEquals(3, rating.getRating());
        dialog.findViewById(R.id.btnSubmit).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(activity.preferences.getBoolean(activity.feedbackShownKey, false));
    }

    @Test
    public void bannerGetsItsUnitAndTheConsentRequestAndEveryThirdStartShowsAnInterstitial() {
        StartActivity first = start();
        AdView banner = (AdView) first.adContainer.getChildAt(0);
        // The banner is adContainer's first child and uses the unit id from resources. The request
        // carries npa "1", the AdMob extra that asks for non-personalized ads.
        assertEquals(first.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        assertEquals("1", first.adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(first.interstitialAd);

        // An interstitial is loaded only on the third of these four starts.
        assertNull(start().interstitialAd);
        assertNotNull(start().interstitialAd);
        assertNull(start().interstitialAd);
    }

    @Test
    public void onlyWithoutAllFilesAccessTheDialogOpensSettingsAndReturnsOnCancel() {
        start();
        // With access granted, no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        setAllFilesAccess(false);
        StartActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog can't be cancelled, so the user must go through settings.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Settings opens on this app's own all-files access page.
        assertEquals("package:galtanix.apps.apkinstaller", settings.getDataString());

        // Returning without access shows a toast and a fresh dialog, so the user is asked again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Allow permission for storage access to app work correctly!", ShadowToast.getTextOfLatestToast());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
