/*
 * Exercises the APK list screen against a real temporary storage tree. It covers the background
 * scan and its totals, row details and installed status, and the tap dialog. It also covers
 * multi-select install and delete, search filtering, sorting, refresh, the options menu and both
 * storage-permission flows. The scan runs off the main thread, so tests poll with waitFor, which
 * idles the main looper between checks. A non-empty totals text signals that a scan has finished,
 * so tests that start another scan clear that text first and the wait can't be met by the earlier
 * result.
 */
package galtanix.apps.apkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.apkinstaller.ui.AppInfo;
import app.apkinstaller.ui.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fixture files are created in makeStorage and removed in removeStorage. cacheDir is the
     * first external cache dir, and its mount state decides what getStorageRoots returns.
     */
    private File storage, alpha, beta, cacheDir;

    /**
     * The scan walks the whole mount of the external cache dir, so the storage is a fresh folder on
     * the small /dev/shm mount: alpha.apk (installed), sub/BETA.APK, an unparsable broken.apk and a
     * text file.
     */
    @Before
    public void makeStorage() throws Exception {
        storage = Files.createTempDirectory(Paths.get("/dev/shm"), "apkinstaller-test").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The cache dir is marked mounted because getStorageRoots returns null when it isn't, as
        // the last test shows.
        cacheDir = app.getExternalCacheDirs()[0];
        ShadowEnvironment.setExternalStorageState(cacheDir, Environment.MEDIA_MOUNTED);
        StartActivityTest.setAllFilesAccess(true);
        alpha = new File(storage, "alpha.apk");
        beta = new File(storage, "sub/BETA.APK");
        beta.getParentFile().mkdirs();
        Files.copy(getClass().getResourceAsStream("/apks/alpha.apk"), alpha.toPath());
        Files.copy(getClass().getResourceAsStream("/apks/beta.apk"), beta.toPath());
        // broken.apk has the right suffix but isn't an archive, and notes.txt has the wrong
        // suffix. Neither may appear among the listed apps.
        Files.write(new File(storage, "broken.apk").toPath(), "not an archive".getBytes());
        Files.write(new File(storage, "notes.txt").toPath(), "text".getBytes());
        // Registering this package name is what makes alpha.apk's row read Installed while
        // BETA.APK reads Not installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.alpha";
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    @After
    public void removeStorage() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            // Reverse order puts every path after its children are handled, so each folder is
            // already empty when its turn to be deleted comes.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so that UI updates posted by the scan run. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitForScan(MainActivity activity) throws InterruptedException {
        // The totals text is only filled in when a scan completes, so non-empty means done.
        waitFor(() -> activity.totalAppsText.getText().length() > 0);
    }

    private MainActivity startAndScan() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScan(activity);
        return activity;
    }

    /**
     * Looks rows up by file name because the tests don't rely on scan order. The throw doubles as
     * an assertion that the name is listed.
     */
    private static int position(MainActivity activity, String name) {
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            if (activity.adapter.getItem(i).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String statusText(MainActivity activity, int position) {
        View row = activity.adapter.getView(position, null, activity.appsList);
        return ((TextView) row.findViewById(R.id.mAppStatus)).getText().toString();
    }

    /**
     * Expected FileProvider URI for a fixture file, using the same authority and root mapping as
     * the app.
     */
    private Uri contentUri(File file) throws Exception {
        return Uri.parse("content://galtanix.apps.apkinstaller.file.provider/root" + file.getCanonicalPath());
    }

    @Test
    public void scanListsEveryApkUnderTheStorageRootsWithItsDetails() throws Exception {
        MainActivity activity = startAndScan();
        // Two apps are found: alpha.apk, and sub/BETA.APK despite its subfolder and uppercase
        // suffix. broken.apk and notes.txt are left out.
        assertEquals("Total 2 apps", activity.totalAppsText.getText().toString());
        assertTrue(activity.freeSpaceText.getText().toString().startsWith("ROM Available "));
        assertEquals(View.GONE, activity.noFileText.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        AppInfo alphaInfo = activity.adapter.getItem(position(activity, "alpha.apk"));
        assertEquals("1.0", alphaInfo.getVersion());
        assertEquals(alpha.getAbsolutePath(), alphaInfo.getPath());
        assertEquals(alpha.length(), alphaInfo.getLength());
        assertNotNull(alphaInfo.getIcon());
        assertEquals("Installed", statusText(activity, position(activity, "alpha.apk")));
        assertEquals("2.0", activity.adapter.getItem(position(activity, "BETA.APK")).getVersion());
        assertEquals("Not installed", statusText(activity, position(activity, "BETA.APK")));
    }

    @Test
    public void tappingAnApkOffersInstallAndSendForItsContentUri() throws Exception {
        MainActivity activity = startAndScan();
        activity.appsList.performItemClick(null, position(activity, "alpha.apk"), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the tap dialog installs and item 1 sends.
        dialog.getListView().performItemClick(null, 0, 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(contentUri(alpha), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.appsList.performItemClick(null, position(activity, "alpha.apk"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in a chooser, so the URI is read from the inner intent's
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(contentUri(alpha), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void longPressSelectsForInstallAndDelete() throws Exception {
        MainActivity activity = startAndScan();
        // A long press starts select mode with that row checked. Later taps toggle rows instead of
        // opening the dialog, and unchecking the last row ends the mode, leaving actionMode null.
        activity.onItemLongClick(activity.appsList, null, 0, 0);
        assertEquals("1 selected", activity.actionMode.getTitle().toString());
        activity.appsList.performItemClick(null, 1, 1);
        assertEquals("2 selected", activity.actionMode.getTitle().toString());
        activity.appsList.performItemClick(null, 1, 1);
        activity.appsList.performItemClick(null, 0, 0);
        assertNull(activity.actionMode);

        activity.onItemLongClick(activity.appsList, null, 0, 0);
        activity.appsList.performItemClick(null, 1, 1);
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_install, 0);
        // Two selected APKs start two installer intents, in an order the test doesn't fix, and the
        // selection stays open afterwards.
        List<Uri> installed = Arrays.asList(shadowOf(activity).getNextStartedActivity().getData(),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(installed.contains(contentUri(alpha)));
        assertTrue(installed.contains(contentUri(beta)));
        assertEquals("2 selected", activity.actionMode.getTitle().toString());

        // Delete removes the files and their rows, and ends select mode.
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertFalse(alpha.exists());
        assertFalse(beta.exists());
        assertEquals(0, activity.adapter.getCount());
        assertNull(activity.actionMode);
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndCollapsingRestoresTheList() throws Exception {
        MainActivity activity = startAndScan();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.menu_item_search).getActionView()).setQuery("Beta", false);
        waitFor(() -> activity.adapter.getCount() == 1);
        assertEquals("BETA.APK", activity.adapter.getItem(0).getName());

        // Collapsing the search view clears the filter and brings both apps back.
        menu.findItem(R.id.menu_item_search).collapseActionView();
        waitFor(() -> activity.adapter.getCount() == 2);
    }

    @Test
    public void addingAndDeletingWhileFilteredLastsWhenTheSearchIsCleared() throws Exception {
        MainActivity activity = startAndScan();
        activity.onQueryTextChange("Beta");
        waitFor(() -> activity.adapter.getCount() == 1);
        AppInfo gamma = new AppInfo();
        gamma.setName("gamma.apk");
        // gamma is added and BETA.APK deleted while only the filtered view shows. Clearing the
        // query must then show alpha.apk and gamma.apk, so both changes reached the full list.
        activity.adapter.add(gamma);
        activity.onItemLongClick(activity.appsList, null, position(activity, "BETA.APK"), 0);
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertFalse(beta.exists());

        activity.onQueryTextChange("");
        waitFor(() -> activity.adapter.getCount() == 2);
        position(activity, "alpha.apk");
        position(activity, "gamma.apk");
    }

    @Test
    public void sortsByNameAndBySize() throws Exception {
        MainActivity activity = startAndScan();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sortName));
        // Name order puts alpha.apk ahead of BETA.APK, the reverse of a plain case-sensitive
        // comparison.
        assertEquals("alpha.apk", activity.adapter.getItem(0).getName());
        assertEquals("BETA.APK", activity.adapter.getItem(1).getName());
        // Size order puts BETA.APK first for these two fixture files.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sortSize));
        assertEquals("BETA.APK", activity.adapter.getItem(0).getName());
        assertEquals("alpha.apk", activity.adapter.getItem(1).getName());
    }

    @Test
    public void swipeToRefreshScansAgainAndShowsTheNoFileTextWhenNoneIsLeft() throws Exception {
        MainActivity activity = startAndScan();
        assertTrue(alpha.delete());
        assertTrue(beta.delete());
        // Clears the totals so that waitForScan waits for the rescan that the refresh starts.
        activity.totalAppsText.setText("");
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so the
        // refresh runs as a swipe would without any touch events.
        java.lang.reflect.Field listener = activity.swipeRefresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        waitForScan(activity);
        // With every APK deleted, the rescan finds none, shows the no-file text and empties the
        // list.
        assertEquals("Total 0 apps", activity.totalAppsText.getText().toString());
        assertEquals(View.VISIBLE, activity.noFileText.getVisibility());
        assertEquals(0, activity.adapter.getCount());
    }

    @Test
    public void refreshingDuringAScanListsEachApkOnce() throws Exception {
        MainActivity activity = startAndScan();
        activity.totalAppsText.setText("");
        // Starts a second scan task by hand so that a refresh arrives while it is still running.
        MainActivity.ScanAppsTask running = activity.new ScanAppsTask(activity);
        running.start();
        java.lang.reflect.Field listener = activity.swipeRefresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        // The extra task is stopped and its executor must terminate. The list must still hold each
        // APK exactly once.
        running.shutdown();
        assertTrue(running.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS));
        waitForScan(activity);
        assertEquals(2, activity.adapter.getCount());
        assertEquals("Total 2 apps", activity.totalAppsText.getText().toString());
    }

    @Test
    public void menuSendsFeedbackSharesTheAppOpensMoreAppsAndGoesHome() throws Exception {
        MainActivity activity = startAndScan();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_feedback));
        // Feedback shows a toast and starts a chooser whose inner intent is a SENDTO draft with a
        // fixed subject.
        assertEquals("We'd love to hear your feedback. Let me know about your issue!!!", ShadowToast.getTextOfLatestToast());
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("Feedback - Apk Installer", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Apk Installer", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // More apps opens a store search URI, and home finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_more));
        assertEquals("market://search?q=pub:Example Studio", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAllFilesAccessTheDialogOpensSettingsAndAGrantScans() throws Exception {
        StartActivityTest.setAllFilesAccess(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog can't be dismissed, so the only way on is the settings screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());

        // The result code doesn't decide the outcome; the current access state does. Still denied
        // gives a toast, a new dialog and no scan.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Allow permission for storage access to app work correctly!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.totalAppsText.getText().length());

        StartActivityTest.setAllFilesAccess(true);
        // The same cancelled result, received after access was granted, starts the scan.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitForScan(activity);
        assertEquals("Total 2 apps", activity.totalAppsText.getText().toString());
    }

    @Test
    public void permissionResultScansWhenGrantedAndAsksAgainUnlessDeniedForGood() throws Exception {
        StartActivityTest.setAllFilesAccess(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] storagePermissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // 345345 is the request code passed in and expected back. A denial without a rationale
        // counts as final, so no new request is made.
        activity.onRequestPermissionsResult(345345, storagePermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storagePermissions[0], true);
        // With the rationale flag set, the same denial makes the screen ask again with the same
        // code.
        activity.onRequestPermissionsResult(345345, storagePermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(345345, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, activity.totalAppsText.getText().length());

        activity.onRequestPermissionsResult(345345, storagePermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForScan(activity);
        assertEquals("Total 2 apps", activity.totalAppsText.getText().toString());
    }

    @Test
    public void storageRootsAreTheMountsOfTheMountedCacheDirs() {
        // With the cache dir mounted, the roots are the single mount root of the test storage.
        // Emulated storage with false, or an unmounted cache dir, gives null.
        assertEquals(Arrays.asList(StoragePaths.findMountRoot(storage)), StoragePaths.getStorageRoots(app, true));
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        assertNull(StoragePaths.getStorageRoots(app, false));
        ShadowEnvironment.setExternalStorageState(cacheDir, Environment.MEDIA_UNMOUNTED);
        assertNull(StoragePaths.getStorageRoots(app, true));
    }
}
