/*
 * Lists the mount-point paths of external storage volumes, found from the app's external cache
 * directories. Each usable directory is walked up by findMountRoot to the highest ancestor that
 * reports the same total space. getStorageRoots drops unmounted volumes and can leave out the
 * primary emulated one. It returns null rather than an empty list when nothing qualifies.
 */
package app.apkinstaller.ui;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class StoragePaths {
    // Walks up the parent chain while the total space stays the same, i.e. up to the volume's mount point.
    public static String findMountRoot(File f) {
        if (f == null) {
            return null;
        }
        long size = f.getTotalSpace();
        while (true) {
            File parent = f.getParentFile();
            if (parent == null || parent.getTotalSpace() != size) {
                return f.getAbsolutePath();
            }
            f = parent;
        }
    }

    public static List getStorageRoots(Context context, boolean includeEmulated) {
        // The primary volume comes first. Entries can be null for volumes that are not available.
        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        if (dirs == null || dirs.length == 0) {
            return null;
        }
        // With only one volume, null is returned if that volume is not mounted, or if it is
        // emulated and emulated storage was not asked for.
        if (dirs.length == 1) {
            if (dirs[0] == null) {
                return null;
            }
            String state = EnvironmentCompat.getStorageState(dirs[0]);
            if (!"mounted".equals(state)) {
                return null;
            }
            if (!includeEmulated && Environment.isExternalStorageEmulated()) {
                return null;
            }
        }
        List roots = new ArrayList();
        // The primary directory is kept when emulated storage is wanted, or when it is the only
        // one and has passed the checks above.
        if (includeEmulated || dirs.length == 1) {
            roots.add(findMountRoot(dirs[0]));
        }
        // Secondary volumes are added only when they are present and in the "mounted" state.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && "mounted".equals(EnvironmentCompat.getStorageState(dirs[i]))) {
                roots.add(findMountRoot(dirs[i]));
            }
        }
        // Callers must check for null, since an empty result is never returned.
        if (roots.isEmpty()) {
            return null;
        }
        return roots;
    }
}
