/*
 * A plain mutable record for one APK row in the app list. Every field is public and is also
 * reachable through getters and setters that only read or write it. AppListAdapter reads the name,
 * version, size, icon and installed flag to fill a row, and its filter matches on the name.
 */
package app.apkinstaller.ui;

import android.graphics.drawable.Drawable;

/**
 * Holds one row of the app list: an APK file's name, path, size and version.
 */
public class AppInfo {
    /**
     * size is a display string and length is a separate number. No setter here keeps the two in
     * step, so each one must be set on its own.
     */
    public String path, size, name, version;
    public long length;
    public boolean installed;
    public Drawable iconDrawable;

    public AppInfo() {
        super();
    }

    public Drawable getIcon() {
        return this.iconDrawable;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getSize() {
        return this.size;
    }

    public String getVersion() {
        return this.version;
    }

    public long getLength() {
        return this.length;
    }

    public boolean isInstalled() {
        return this.installed;
    }

    public void setIcon(Drawable drawable) {
        this.iconDrawable = drawable;
    }

    public void setInstalled(boolean value) {
        this.installed = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setSize(String value) {
        this.size = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setLength(long value) {
        this.length = value;
    }
}
