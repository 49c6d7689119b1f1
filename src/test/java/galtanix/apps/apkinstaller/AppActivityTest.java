/*
 * Drives the file manager end to end, reaching it the way a user does, through StartActivity's
 * file-manager button. It builds a storage root holding a folder, an APK and a text file. It then
 * checks the listing, opening a folder and returning with Back, that only the checked APK reaches
 * the installer, that deletion removes the checked files, and that Back at the root closes the
 * screen.
 */
package galtanix.apps.apkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Builds a fresh row view for the position and returns its checkbox. The checkbox's visibility
     * tells files from folders.
     */
    private static View checkBox(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.lr_cbCheck);
    }

    @Test
    public void browsesFoldersAndInstallsOrDeletesTheCheckedFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "Download");
        assertTrue(new File(folder, "inner.txt").getParentFile().mkdirs());
        new File(folder, "inner.txt").createNewFile();
        File apk = new File(root, "alpha.apk");
        Files.copy(getClass().getResourceAsStream("/apks/alpha.apk"), apk.toPath());
        File notes = new File(root, "notes.txt");
        notes.createNewFile();

        // Grants all-files access so StartActivity doesn't stop at its permission dialog.
        StartActivityTest.setAllFilesAccess(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnFileManager).performClick();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listFiles);
        assertEquals(root.getAbsolutePath(), activity.getTitle());
        ListAdapter adapter = list.getAdapter();
        // The expected order is Download, alpha.apk, notes.txt, so row 1 is the APK and row 2 the
        // text file.
        assertEquals(3, adapter.getCount());
        assertEquals("Download", adapter.getItem(0));
        assertEquals(View.GONE, checkBox(list, 0).getVisibility());
        assertEquals(View.VISIBLE, checkBox(list, 1).getVisibility());

        list.performItemClick(null, 0, 0);
        assertEquals(folder.getAbsolutePath(), activity.getTitle());
        assertEquals("inner.txt", list.getAdapter().getItem(0));
        activity.onBackPressed();
        assertEquals(root.getAbsolutePath(), activity.getTitle());

        // Checks both alpha.apk and notes.txt, so the install step also exercises the suffix
        // filter.
        checkBox(list, 1).performClick();
        checkBox(list, 2).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_install));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The expected value is FileProvider's content form of the APK's canonical path under the
        // root mapping.
        assertEquals("content://galtanix.apps.apkinstaller.file.provider/root" + apk.getCanonicalPath(), install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only one activity was started, because notes.txt was skipped.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        assertFalse(apk.exists());
        assertFalse(notes.exists());
        // Deleting both checked files leaves only the Download folder.
        assertEquals(1, list.getAdapter().getCount());

        // At the start folder, Back falls through to the default behaviour, which finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
