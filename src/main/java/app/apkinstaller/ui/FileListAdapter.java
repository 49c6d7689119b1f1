package app.apkinstaller.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import galtanix.apps.apkinstaller.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows files as rows with an icon chosen by extension, a modified date and an optional checkbox.
 * names, paths and visibilities are parallel lists indexed by row position. Checkbox clicks update
 * checkedPositions, checkedPaths and checkedStates together, and getView reads checkedStates back
 * so that recycled rows show the right state. The lists must not grow after construction, because
 * checkedStates is sized once.
 */
public class FileListAdapter extends BaseAdapter {
    public class FileViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView nameView, dateView;

        public FileViewHolder() {
            super();
        }
    }

    public Context context;
    /**
     * The length is fixed at names.size() when the adapter is built, so a later, longer list makes
     * getView throw at that index.
     */
    public boolean[] checkedStates;
    /**
     * Holds the checked paths in click order, in step with the Integer positions in
     * checkedPositions.
     */
    public ArrayList checkedPaths;
    public ArrayList checkedPositions;
    public LayoutInflater inflater;
    public Boolean multiSelect;
    public List names;
    public List paths;
    public List visibilities;

    public FileListAdapter(Context context, List names, List paths, List visibilities, Boolean multiSelect) {
        this.context = context;
        this.names = names;
        this.paths = paths;
        this.checkedStates = new boolean[names.size()];
        this.visibilities = visibilities;
        this.checkedPositions = new ArrayList();
        this.checkedPaths = new ArrayList();
        this.inflater = LayoutInflater.from(context);
        this.multiSelect = multiSelect;
    }

    public long getItemId(int position) {
        return position;
    }

    public Object getItem(int position) {
        return this.names.get(position);
    }

    public int getCount() {
        return this.names.size();
    }

    /**
     * This runs on a click, after the checkbox has already toggled, so isChecked gives the new
     * state.
     */
    private void onCheckChanged(int position, View v) {
        try {
            if (((CheckBox) v).isChecked()) {
                this.checkedPositions.add(position);
                this.checkedPaths.add((String) this.paths.get(position));
                this.checkedStates[position] = true;
                return;
            }
            // indexOf autoboxes the position and finds that value. remove(int) then removes the
            // entry at the index it returns. If the value is absent, remove(-1) throws, and the
            // exception is caught below, so the next two steps are skipped.
            this.checkedPositions.remove(this.checkedPositions.indexOf(position));
            // Removes the first equal path string.
            this.checkedPaths.remove(this.paths.get(position));
            this.checkedStates[position] = false;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public String getModifiedDate(int position) {
        // format(Object) accepts the long as a number of epoch milliseconds. A missing file's
        // lastModified is 0, which is shown as the start of the epoch in local time.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new File((String) this.paths.get(position)).lastModified());
    }

    public final int getFileIcon(File file) {
        // The dot is searched for in the whole path. For "/sdcard/my.dir/readme", the suffix
        // ".dir/readme" matches no case below and gets the generic icon.
        int dotIndex = file.getAbsolutePath().lastIndexOf(".");
        String absolutePath = file.getAbsolutePath();
        if (file.isDirectory()) {
            return R.drawable.ic_open_folder;
        }
        if (dotIndex == -1) {
            return R.drawable.ic_file_icon;
        }
        // Each test is an exact, case-insensitive suffix comparison, so "App.APK" gets the APK
        // icon.
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".png")) {
            return R.drawable.ic_png;
        }
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".jpg")) {
            return R.drawable.ic_jpg;
        }
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".mp4")) {
            return R.drawable.ic_mp4;
        }
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".pdf")) {
            return R.drawable.ic_pdf;
        }
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".doc")) {
            return R.drawable.ic_doc;
        }
        if (absolutePath.substring(dotIndex).equalsIgnoreCase(".apk")) {
            return R.drawable.ic_apk_icon;
        }
        return R.drawable.ic_file_icon;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_file_item, parent, false);
            holder = new FileViewHolder();
            holder.nameView = convertView.findViewById(R.id.lr_tvFileName);
            holder.dateView = convertView.findViewById(R.id.lr_tvdate);
            holder.icon = convertView.findViewById(R.id.lr_ivFileIcon);
            holder.checkBox = convertView.findViewById(R.id.lr_cbCheck);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        holder.nameView.setText((CharSequence) this.names.get(position));
        holder.icon.setImageResource(getFileIcon(new File((String) this.paths.get(position))));
        holder.dateView.setText(getModifiedDate(position));
        // Each entry is a View visibility constant stored as an Integer, for example View.GONE to
        // hide the checkbox.
        holder.checkBox.setVisibility((Integer) this.visibilities.get(position));
        // Set on every bind, because a recycled row still shows the checkbox state of whichever
        // row used it before.
        holder.checkBox.setChecked(this.checkedStates[position]);
        // A click listener, unlike a checked-change listener, is not fired by the setChecked call
        // above. It is bound again on each call so that it captures this row's position.
        holder.checkBox.setOnClickListener(view -> FileListAdapter.this.onCheckChanged(position, view));
        return convertView;
    }
}
