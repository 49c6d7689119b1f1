package app.apkinstaller.ui;

import android.graphics.drawable.Drawable;

/**
 * Holds one row of the app list. The display name is stored in field icon and the package name in
 * field name. Use the accessors, not the fields directly.
 */
public class AppInfo {
    public String name, size, icon, version;
    public long lastModified;
    public boolean installed;
    public Drawable iconDrawable;

    public AppInfo() {
        super();
    }

    public Drawable getIcon() {
        return this.iconDrawable;
    }

    /**
     * Reads field icon, which setName writes.
     */
    public String getName() {
        return this.icon;
    }

    public String getPackageName() {
        return this.name;
    }

    public String getSize() {
        return this.size;
    }

    public String getVersion() {
        return this.version;
    }

    public long getLastModified() {
        return this.lastModified;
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
        this.icon = value;
    }

    public void setPackageName(String value) {
        this.name = value;
    }

    public void setSize(String value) {
        this.size = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setLastModified(long value) {
        this.lastModified = value;
    }
}
