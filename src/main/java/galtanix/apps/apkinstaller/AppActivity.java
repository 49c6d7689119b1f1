/*
 * Lets the user walk the folders below the external storage directory and act on the files checked
 * in the list. Every screen goes through showFolder: onCreate, a folder tap, Back and a deletion
 * all call it. showFolder replaces both currentFolder and adapter, so the menu handlers always
 * read the checked paths of the folder on screen. Installing hands each checked APK to the system
 * installer as its own activity, and deleting removes every checked entry and then redraws the
 * folder.
 */
package galtanix.apps.apkinstaller;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.apkinstaller.ui.FileListAdapter;

/**
 * File manager: browses the storage folders from the external storage folder down, and installs
 * or deletes the checked files.
 */
public class AppActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public ListView filesList;
    public FileListAdapter adapter;
    public File startFolder, currentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        filesList = findViewById(R.id.listFiles);
        filesList.setOnItemClickListener(this);
        // startFolder is also the stop point for Back, which compares currentFolder with it using
        // equals.
        startFolder = Environment.getExternalStorageDirectory();
        showFolder(startFolder);
    }

    /**
     * Lists each entry of the folder, sorted by path; files get a visible checkbox, folders none.
     */
    public final void showFolder(File folder) {
        currentFolder = folder;
        setTitle(folder.getAbsolutePath());
        // listFiles returns null when the folder can't be read or isn't a directory, and the next
        // line turns that into an empty listing so the sort doesn't fail.
        File[] entries = folder.listFiles();
        if (entries == null) entries = new File[0];
        Arrays.sort(entries);
        // The three lists are parallel, so index i in each describes entries[i]. onItemClick
        // relies on this to map a row position back to a path.
        List names = new ArrayList();
        List visibilities = new ArrayList();
        List paths = new ArrayList();
        for (File entry : entries) {
            names.add(entry.getName());
            paths.add(entry.getAbsolutePath());
            // This value is applied to the row's checkbox, so folders can be opened but never
            // checked.
            visibilities.add(entry.isDirectory() ? View.GONE : View.VISIBLE);
        }
        adapter = new FileListAdapter(this, names, paths, visibilities, true);
        filesList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's paths in row order. Tapping a file does nothing here;
        // only its checkbox marks it.
        File file = new File((String) adapter.paths.get(position));
        if (file.isDirectory()) showFolder(file);
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder; at the starting folder it leaves the screen.
        if (currentFolder.equals(startFolder)) super.onBackPressed();
        else showFolder(currentFolder.getParentFile());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_install:
                    // Each APK gets its own intent, so two checked APKs start two installer
                    // screens. Other checked paths are passed over by the suffix test, which
                    // ignores case.
                    for (Object path : adapter.checkedPaths) {
                        if (!((String) path).toLowerCase().endsWith(".apk")) continue;
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".file.provider", new File((String) path));
                        } else uri = Uri.fromFile(new File((String) path));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The read grant lets the installer open the content URI, and NEW_TASK
                        // starts it in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                    return true;
                case R.id.menu_delete:
                    for (Object path : adapter.checkedPaths) new File((String) path).delete();
                    // A fresh adapter is built from the folder as it now is, so the deleted
                    // entries drop out of the list.
                    showFolder(currentFolder);
                    return true;
            }
        } catch (Exception e) {e.printStackTrace();}
        // Reached for any menu id other than the two above, and after an exception in either
        // branch.
        return super.onOptionsItemSelected(item);
    }
}
