/*
 * Backs a list of AppInfo rows with a multi-select highlight and a name filter. Rows are read from
 * visibleApps, which is the apps list itself until a filter publishes a list of its own. Selection
 * lives in checkedItems, keyed by row position, and every change to it calls notifyDataSetChanged
 * so that getView repaints the highlight. getFilter copies apps when it is called, matches names
 * on a worker thread and swaps visibleApps on the UI thread.
 */
package app.apkinstaller.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import galtanix.apps.apkinstaller.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter implements Filterable {
    public Context context;
    /**
     * Keys are positions in the visible list. Nothing here remaps them when that list is filtered,
     * added to or removed from.
     */
    public SparseBooleanArray checkedItems = new SparseBooleanArray();
    public LayoutInflater inflater;
    public List apps;
    public List visibleApps;

    /**
     * Caches a row's child views, found once when the row is inflated and kept in the row's tag
     * afterwards.
     */
    public static class AppViewHolder {
        public TextView nameView, versionView, statusView, sizeView;
        public ImageView iconView;

        public AppViewHolder() {
            super();
        }
    }

    /**
     * apps and visibleApps start as the same list object. Once a filter publishes a new list, add
     * and remove change both lists. A filtered list must be an ArrayList, or publishResults fails
     * its cast.
     */
    public AppListAdapter(Context context, List apps) {
        // Resource 0 is passed because getView inflates its own layout. The base class's internal
        // list stays unused, since add, remove, getCount and getItem are all overridden to use the
        // lists here.
        super(context, 0);
        this.apps = apps;
        this.visibleApps = apps;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Edits the visible list, and the full apps list too while a filter shows a list of its own.
     */
    public void addApp(AppInfo app) {
        this.visibleApps.add(app);
        if (this.visibleApps != this.apps) this.apps.add(app);
        notifyDataSetChanged();
    }

    /**
     * Overriding add sends calls made through the ArrayAdapter type here too. A non-AppInfo
     * argument throws ClassCastException.
     */
    public void add(Object object) {
        addApp((AppInfo) object);
    }

    public void removeApp(AppInfo app) {
        this.visibleApps.remove(app);
        if (this.visibleApps != this.apps) this.apps.remove(app);
        notifyDataSetChanged();
    }

    public void remove(Object object) {
        removeApp((AppInfo) object);
    }

    public void clearSelection() {
        // A new array replaces the old one instead of clearing it, so a caller still holding the
        // array from getCheckedItems keeps seeing the old selection.
        this.checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // The id is the position within the current visible list, so ids change whenever a filter
        // changes that list.
        return position;
    }

    public AppInfo getItem(int position) {
        return (AppInfo) this.visibleApps.get(position);
    }

    public int getCount() {
        return this.visibleApps.size();
    }

    public int getCheckedCount() {
        // This counts only checked rows, because unchecking deletes the key. For example, checking
        // 2 and 5 and then unchecking 2 leaves a count of 1.
        return this.checkedItems.size();
    }

    public SparseBooleanArray getCheckedItems() {
        return this.checkedItems;
    }

    public void toggleItem(int position) {
        // get returns false for a key that is absent, so the first toggle of a row checks it.
        setItemChecked(position, !this.checkedItems.get(position));
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            this.checkedItems.put(position, checked);
        } else {
            this.checkedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_app_item, parent, false);
            holder = new AppViewHolder();
            holder.nameView = convertView.findViewById(R.id.mAppName);
            holder.versionView = convertView.findViewById(R.id.mAppVersion);
            holder.statusView = convertView.findViewById(R.id.mAppStatus);
            holder.sizeView = convertView.findViewById(R.id.mAppSize);
            holder.iconView = convertView.findViewById(R.id.mAppIcon);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        // The position indexes the filtered list, not apps.
        AppInfo app = (AppInfo) this.visibleApps.get(position);
        holder.nameView.setText(app.getName());
        holder.versionView.setText(app.getVersion());
        holder.sizeView.setText(app.getSize());
        holder.iconView.setImageDrawable(app.getIcon());
        if (app.isInstalled()) {
            holder.statusView.setTextColor(Color.parseColor("#006600"));
            holder.statusView.setText(this.context.getResources().getString(R.string.app_status_installed));
        } else {
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
            holder.statusView.setText(this.context.getResources().getString(R.string.app_status_not_installed));
        }
        // Transparent clears the highlight a recycled row may still carry.
        convertView.setBackgroundColor(this.checkedItems.get(position) ? Color.parseColor("#48d1cc") : Color.TRANSPARENT);
        return convertView;
    }

    public Filter getFilter() {
        // Copied here, on the main thread, since performFiltering runs on a worker thread while
        // apps may still change.
        final List appsAll = new ArrayList(this.apps);
        return new Filter() {
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint returns the live apps list instead of the snapshot.
                // visibleApps becomes the same object as apps again, and addApp then writes it
                // only once.
                if (constraint.length() == 0) {
                    results.values = AppListAdapter.this.apps;
                    results.count = AppListAdapter.this.apps.size();
                } else {
                    // Matching is a case-insensitive substring test on the name. For example,
                    // "cam" matches "Camera" and "WebCam".
                    CharSequence lowerConstraint = constraint.toString().toLowerCase();
                    int appsCount = appsAll.size();
                    List newApps = new ArrayList(appsCount);
                    for (int i = 0; i < appsCount; i++) {
                        AppInfo app = (AppInfo) appsAll.get(i);
                        if (app.getName().toLowerCase().contains(lowerConstraint)) {
                            newApps.add(app);
                        }
                    }
                    results.values = newApps;
                    results.count = newApps.size();
                }
                return results;
            }

            public void publishResults(CharSequence constraint, FilterResults results) {
                // This replaces the visible list. Positions held in checkedItems now refer to rows
                // of the new list.
                AppListAdapter.this.visibleApps = (ArrayList) results.values;
                AppListAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
