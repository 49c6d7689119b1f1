/*
 * Lists every APK archive found on device storage and lets the user install, share or delete them,
 * with live search and sorting by name or size. onCreate sets up the banner ad, then calls
 * initViews to gather storage roots into files and bind the views. It then starts a ScanAppsTask
 * directly or after storage access is granted: a runtime request on API 23 to 29, or the
 * all-files-access settings screen on API 30 and up. The task walks the roots recursively and
 * hands each AppInfo to onProgressUpdate, which appends it to the shared apps list behind adapter.
 * A tap opens an install or send dialog, and a long press enters a multi-select action mode
 * tracked by actionMode.
 */
package galtanix.apps.apkinstaller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.apkinstaller.ui.AppInfo;
import app.apkinstaller.ui.AppListAdapter;
import app.apkinstaller.ui.AsyncTaskBase;
import app.apkinstaller.ui.StoragePaths;
import app.contract.StartActivityForResultContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
    public FrameLayout adContainer;
    public ListView appsList;
    public TextView totalAppsText, freeSpaceText, noFileText;
    public ProgressBar progressBar;
    /**
     * Raw list of AppInfo that backs adapter; the sort menu items reorder it in place.
     */
    public List apps;
    /**
     * Used only by getStorageDirs to split a storage path into its folder names.
     */
    public static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    /**
     * Compared against the lowercased file name, so "Game.APK" becomes "game.apk" and matches.
     */
    public String extension = ".apk";
    /**
     * Scan roots, built once by initViews and read again by every later scan, including swipe
     * refreshes; Scan does nothing while this is still null.
     */
    public File[] files;
    public AppListAdapter adapter;
    /**
     * Non-null only while the multi-select action mode is on screen: set in toggleSelection,
     * cleared in onDestroyActionMode, and checked by onItemClick to choose between the dialog and
     * toggling a row.
     */
    public ActionMode actionMode;
    public SwipeRefreshLayout swipeRefresh;
    public AdView adView;
    public AdRequest adRequest;
    /**
     * Assigned at the end of onCreate, which is before the permission dialog's OK button can be
     * pressed, so openAllFilesAccessSettings always finds it set.
     */
    public ActivityResultLauncher permissionLauncher;

    /**
     * This class scans the storage for APK files in the background.
     */
    public class ScanAppsTask extends AsyncTaskBase {
        // The list this run fills. A swipe refresh replaces apps, and a run it replaced shows
        // nothing more.
        public final List scanApps = apps;
        public ScanAppsTask(Activity activity){
            super(activity);
        }
        @Override
        public Object doInBackground(Object... params){
            Scan(files);
            return null;
        }
        @Override
        public void onProgressUpdate(Object... values){
            try {
                if (scanApps != apps) return;
                // Each publishProgress call in Scan passes exactly one AppInfo, so values[0] is
                // the whole payload.
                apps.add((AppInfo) values[0]);
                adapter.notifyDataSetChanged();
            }catch (Exception e){e.printStackTrace();}
        }
        /**
         * Depth-first walk: a directory entry is recursed into first and then its own name is
         * still tested against extension. listFiles on an unreadable directory yields null, which
         * the null check at the top of the recursive call absorbs.
         */
        public final void Scan(File[] files) {
            try {
                PackageManager pm = getPackageManager();
                if (files != null) {
                    for (int i = 0; i != files.length; i++) {
                        // Per-entry catch, so one bad entry does not stop the loop. For example, a
                        // file that cannot be parsed makes getPackageArchiveInfo return null,
                        // packageInfo.versionName then throws, and only that file is skipped.
                        try{
                            File file = files[i];
                            String filename = file.getName();
                            String fullName = file.getAbsolutePath();
                            if (files[i].isDirectory()) Scan(files[i].listFiles());
                            if (filename.toLowerCase().endsWith(extension)) {
                                AppInfo pojo = new AppInfo();
                                // Flag 0 asks only for the basic fields used below: version name,
                                // package name and applicationInfo.
                                PackageInfo packageInfo = pm.getPackageArchiveInfo(fullName, 0);
                                pojo.setName(filename);
                                pojo.setVersion(packageInfo.versionName);
                                pojo.setPath(fullName);
                                // The raw byte count is kept for sorting by size; the formatted
                                // string set next is only for display.
                                pojo.setLength(file.length());
                                pojo.setSize(Formatter.formatShortFileSize(MainActivity.this, file.length()));
                                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                // An ApplicationInfo read from an archive has no source paths of
                                // its own, and loadIcon resolves resources through them, so both
                                // are pointed at the archive file.
                                applicationInfo.sourceDir = fullName;
                                applicationInfo.publicSourceDir = fullName;
                                pojo.setIcon(applicationInfo.loadIcon(pm));
                                // The installed check uses the package name from the archive's manifest.
                                if(isPackageInstalled(packageInfo.packageName)) {
                                    pojo.setInstalled(true);
                                } else {
                                    pojo.setInstalled(false);
                                }
                                // Entries are added to apps in onProgressUpdate, not here.
                                publishProgress(pojo);
                            }
                        } catch (Exception e){e.printStackTrace();}
                    }
                }
            } catch (Exception e){e.printStackTrace();}
        }
        @Override
        public void onPreExecute(){
            try {
                // Builds a fresh adapter around the current apps list before any progress arrives.
                // A refresh that replaced apps therefore gets a list view bound to its own new
                // list.
                adapter = new AppListAdapter(MainActivity.this, apps);
                appsList.setAdapter(adapter);
                // A swipe refresh already shows its own spinner, so the progress bar appears only
                // for scans started another way.
                if (!swipeRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {e.printStackTrace();}
        }
        @Override
        public void onPostExecute(Object... result) {
            if (scanApps != apps) return;
            try {
                progressBar.setVisibility(View.GONE);
                // The count comes from apps, so three archives found gives "Total 3 apps", and an
                // empty result shows the no-file text instead.
                if(apps.size() > 0) {
                    totalAppsText.setText("Total " + apps.size() + " apps");
                    noFileText.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    totalAppsText.setText("Total 0 apps");
                    noFileText.setVisibility(View.VISIBLE);
                }
                // Runs in both branches, so the swipe spinner always stops once the current run
                // finishes.
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {e.printStackTrace();}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getPackageManager().canRequestPackageInstalls();
            } } catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Gathers storage roots from environment variables and StoragePaths, removes duplicates,
     * stores them in files, binds the views and installs the refresh listener. It must run before
     * any scan, because ScanAppsTask reads files, appsList, swipeRefresh and progressBar. Any
     * exception stops the remaining binding silently.
     */
    private void initViews() {
        try
        {
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
            final List<String> storages = new ArrayList<String>();
            storages.addAll(Arrays.asList(getStorageDirs()));
            storages.addAll(StoragePaths.getStorageRoots(this, true));
            // Round trip through a HashSet removes duplicates: a root reported by both sources is
            // scanned once. Root order then follows the set's iteration order, not the order the
            // roots were added.
            Set<String> storage = new HashSet<String>();
            storage.addAll(storages);
            storages.clear();
            storages.addAll(storage);
            // Creates the list before any scan, because each ScanAppsTask captures apps when it is
            // constructed.
            apps = new ArrayList();
            final List<File> storageFiles = new ArrayList<File>();
            for (final String directory : storages) {
                storageFiles.add(new File(directory));
            }
            progressBar = findViewById(R.id.progressBar);
            totalAppsText = findViewById(R.id.txtTotalApps);
            freeSpaceText = findViewById(R.id.txtFreeSpace);
            // Free space of the partition holding the app's private files directory, shown as the
            // "ROM Available" figure.
            long freeSize = new File(getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
            freeSpaceText.setText("ROM Available "+Formatter.formatFileSize(this, freeSize));
            swipeRefresh = findViewById(R.id.swipeContainer);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // apps must be reassigned before the task is constructed, because scanApps
                    // captures apps in its field initializer. Creating the task first would tie
                    // the new run to the old list.
                    try {apps = new ArrayList();
                        new ScanAppsTask(MainActivity.this).start();
                    } catch (Exception e){e.printStackTrace();}
                }
            });
            swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
            files = storageFiles.toArray(new File[storageFiles.size()]);
            appsList = findViewById(R.id.listApps);
            appsList.setOnItemClickListener(this);
            appsList.setOnItemLongClickListener(this);
            noFileText = findViewById(R.id.mNoFile);
        } catch (Exception e)
        {e.getMessage();}
    }
    /**
     * Derives storage paths from the EMULATED_STORAGE_TARGET, EXTERNAL_STORAGE and
     * SECONDARY_STORAGE environment variables and returns each distinct path once. If any step
     * throws, the result is an empty array.
     */
    public static String[] getStorageDirs(){
        try {
            Set<String> storageDirs = new HashSet<String>();
            String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
            // Without an emulated target, EXTERNAL_STORAGE is used, or "/storage/sdcard0" if that
            // is empty too.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) storageDirs.add("/storage/sdcard0");
                else storageDirs.add(rawExternalStorage);
            } else {
                String path = null;
                String rawUserId = null;
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Takes the last folder of the external storage path and keeps it only if it
                // parses as an integer. For example, target "/storage/emulated" with path
                // "/storage/emulated/0" gives "0" and adds "/storage/emulated/0"; a non-numeric
                // last folder adds the bare target.
                String[] folders = DIR_SEPORATOR.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {}
                rawUserId = isDigit ? lastFolder : "";
                if (TextUtils.isEmpty(rawUserId)) storageDirs.add(rawEmulatedStorageTarget);
                else storageDirs.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
            if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                // Secondary storage is a list joined by File.pathSeparator (":"), so
                // "/storage/a:/storage/b" adds two entries.
                String[] secondaryStorage = rawSecondaryStorage.split(File.pathSeparator);
                Collections.addAll(storageDirs, secondaryStorage);
            }
            return storageDirs.toArray(new String[storageDirs.size()]);
        } catch (Exception e){e.getMessage();}
        return new String[0];
    }
    /**
     * Opens the all-files-access settings screen for this app through permissionLauncher, with
     * "package:" plus this app's package name as the data. If anything in that attempt throws, it
     * launches the general all-files-access screen without package data instead. Either way, the
     * outcome arrives in the launcher callback registered in onCreate.
     */
    private void openAllFilesAccessSettings(DialogInterface dialogInterface, int i) {
        try {Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.putExtra("PERMISSIONS_REQUEST_MEMORY_ACCESS_11", 4289);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            setResult(Activity.RESULT_OK, intent);
            permissionLauncher.launch(intent);
        } catch (Exception e) {
            Intent i2 = new Intent();
            i2.putExtra("PERMISSIONS_REQUEST_MEMORY_ACCESS_11", 4289);
            i2.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            setResult(Activity.RESULT_OK, i2);
            permissionLauncher.launch(i2);
        }
    }
    @Override
    public boolean onQueryTextSubmit(final String query){
        try {
            if (adapter != null) adapter.getFilter().filter(query);
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }
    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }
    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Filtering with an empty query when the search closes; adapter stays null until the first
        // scan starts, hence the check.
        if (adapter != null) adapter.getFilter().filter("");
        return true;
    }

    /**
     * This method will return the name of the
     * app used to display the APK information
     */
    public String getAppName() {
        int stringId = getBaseContext().getApplicationInfo().labelRes;
        return getString(stringId);
    }
    /**
     * This method will check if the user
     * already installed the selected package/APK
     */
    public final boolean isPackageInstalled(String packagename){
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is mapped to false.
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e){return false;}
    }
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            /* Initialize the Mobile Ads */
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
        } catch (Exception e) { e.printStackTrace(); }
        try
        {
        /* Request the consent status */
            ConsentInformation consent = ConsentInformation.getInstance(this);
            String[] mPublisherIds = {"pub-0000000000000000"};
            // Both callbacks are empty; the choice below reads isRequestLocationInEeaOrUnknown
            // directly instead of waiting for them.
            consent.requestConsentInfoUpdate(mPublisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {}
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {}
            });
            if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown())
            {
                /* Request non-personalized ads */
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            else adRequest = new AdRequest.Builder().build();
        } catch (Exception e) { adRequest = new AdRequest.Builder().build(); }
        try
        {
            adContainer = findViewById(R.id.adContainerView);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.addView(adView);
            // The size is set before loadAd, which needs both the ad unit id and the size.
            adView.setAdSize(AdSize.BANNER);
             /*Start loading the ad in the background.*/
            adView.loadAd(adRequest);
        } catch (Exception e){e.printStackTrace();}
        try {
            initViews();
            // On API 23 to 29 the runtime request answers in onRequestPermissionsResult under code
            // 345345. On API 30 and up the scan starts at once only with all-files access,
            // otherwise the dialog asks for it. Below API 23 permissions are granted at install,
            // so the scan starts straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 345345);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()){
                    new ScanAppsTask(MainActivity.this).start();
                } else {
                    showPermissionDialog();
                }
            }
            else {
                new ScanAppsTask(MainActivity.this).start();
            }
        } catch (Exception e){e.getMessage();}
        permissionLauncher = registerForActivityResult(new StartActivityForResultContract(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object result) { handleResult((ActivityResult) result); }
            public void handleResult(ActivityResult result) {
                try {
                    int resultCode = result.getResultCode();
                    // Only RESULT_CANCELED is handled. The grant is read from
                    // isExternalStorageManager rather than from the code, and any other code is
                    // ignored.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // After the user returns from settings, the scan starts if access was
                            // granted. Otherwise a toast appears and the dialog is shown again, so
                            // this repeats until access is granted or the user picks "Maybe
                            // Later".
                            if (Environment.isExternalStorageManager()){ new ScanAppsTask(MainActivity.this).start(); }
                            else {
                                Toast.makeText(MainActivity.this, "Allow permission for storage access to app work correctly!", Toast.LENGTH_SHORT).show();
                                showPermissionDialog();
                            }
                        } }
                } catch (Exception e) {e.getMessage();}
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
        // Wires the search view to this activity's query and expand listeners; setIconified(false)
        // shows the search field already open. Returns true so the menu is shown even if the
        // wiring threw.
        try{getMenuInflater().inflate(R.menu.action_bar, menu);
            final MenuItem menuSearch = menu.findItem(R.id.menu_item_search);
            menuSearch.setOnActionExpandListener(this);
            final SearchView searchView = (SearchView) menuSearch.getActionView();
            searchView.setOnQueryTextListener(this);
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconified(false);
        } catch (Exception e){e.printStackTrace();}
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 345345: {
                try {
                    // grantResults[0] belongs to READ_EXTERNAL_STORAGE, the first entry in the
                    // array requested in onCreate.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        new ScanAppsTask(MainActivity.this).start();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Asks again unless the user chose "don't ask again", whose denial returns
                        // at once.
                        String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        ActivityCompat.requestPermissions(this, storagePermissions, 345345);
                    }
                } catch (Exception e){ e.printStackTrace(); }
                break;
            }
        }
    }
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id){
        try
        {
            if (actionMode == null) {
                final AppInfo app = (AppInfo) parent.getItemAtPosition(position);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getBaseContext(), getBaseContext().getApplicationContext().getPackageName() + ".file.provider",
                                new File(app.getPath().replace("file://", "content://"))
                    );
                } else uri = Uri.fromFile(new File(app.getPath()));
                final Uri finalUri = uri;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose your action");
                builder.setItems(new String[]{"Install", "Send"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0: final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(finalUri, "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Lets the installer read the content URI for as long as its
                                // activity runs.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent); break;
                            case 1: final Intent intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.setType("text/plain");
                            intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                            intent2.putExtra(Intent.EXTRA_SUBJECT, "");
                            intent2.putExtra(Intent.EXTRA_TEXT, "");
                            // The archive itself goes as the stream, next to empty address,
                            // subject and text fields.
                            intent2.putExtra(Intent.EXTRA_STREAM, finalUri);
                            startActivity(Intent.createChooser(intent2, "Pick an provider")); break;
                        }
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }else toggleSelection(position);
        } catch (Exception e) {e.printStackTrace();}
    }
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id){
        // Returning true consumes the long press, so no ordinary click fires after it.
        toggleSelection(position);
        return true;
    }
    /**
     * Action mode starts with the first checked row and finishes when the count drops to zero. In
     * between, the title shows the count, for example "2 selected".
     */
    public final void toggleSelection(final int position){
        try {
            adapter.toggleItem(position);
            final boolean hasCheckedItems = adapter.getCheckedCount() > 0;
            if (hasCheckedItems && actionMode == null) actionMode = startActionMode(new ActionModeCallback());
            else if (!hasCheckedItems && actionMode != null) actionMode.finish();
            if (actionMode != null) actionMode.setTitle(String.valueOf(adapter.getCheckedCount()) + " selected");
        } catch (Exception e) {e.printStackTrace();}
    }
    public class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            try {
                final SparseBooleanArray selected = adapter.getCheckedItems();
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // SparseBooleanArray keys are sorted ascending, so walking from the
                        // highest selected position down means each removal only shifts rows that
                        // have already been handled. A row stays listed if its file could not be
                        // deleted.
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                final AppInfo selectedApp = adapter.getItem(selected.keyAt(i));
                                if (new File(selectedApp.getPath()).delete()) adapter.remove(selectedApp);
                            }
                        }
                        mode.finish();
                        return true;
                    case R.id.menu_install:
                        // Starts one installer activity per checked archive, from the highest
                        // position down; the action mode stays open afterwards.
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                final AppInfo app = adapter.getItem(selected.keyAt(i));
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(getBaseContext(),
                                            getBaseContext().getApplicationContext().getPackageName() + ".file.provider",
                                            new File(app.getPath().replace("file://", "content://")));
                                } else uri = Uri.fromFile(new File(app.getPath()));
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            }
                        }
                        return true;
                }
            } catch (Exception e) {e.printStackTrace();}
            // Reached for unknown item ids or after an exception, telling the framework the click
            // was not handled.
            return false;
        }
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            try {
                // Clearing actionMode lets the next tap open the action dialog again.
                adapter.clearSelection();
                actionMode = null;
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The handled cases break out and return super's result; unknown ids return false straight
        // away.
        try{ switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed(); break;
            case R.id.menu_item_feedback:
                sendFeedback(); break;
            case R.id.menu_item_share:
                final Intent sharingIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName());
                // Mails the app's name and its store page address built from the package name.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getAppName() + " - http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share app with friends..."));
                break;
            case R.id.menu_item_more: final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
                startActivity(intent); break;
            // Case-insensitive name order, so "b.apk" and "A.apk" sort as "A.apk", "b.apk".
            case R.id.sortName: Collections.sort(apps, new Comparator< AppInfo >()
            {
                private int compareByName(final AppInfo lhs, final AppInfo rhs){
                    return lhs.getName().compareToIgnoreCase(rhs.getName());}
                @Override
                public int compare(final AppInfo lhs, final AppInfo rhs){
                    return compareByName(lhs, rhs);}
            });
                adapter.notifyDataSetChanged(); break;
            // Ascending file size.
            case R.id.sortSize: Collections.sort(apps, new Comparator< AppInfo >()
            {
                private int compareBySize(final AppInfo lhs, final AppInfo rhs){
                    return Long.valueOf(lhs.getLength()).compareTo(rhs.getLength());}
                @Override
                public int compare(final AppInfo lhs, final AppInfo rhs){
                    return compareBySize(lhs, rhs);}
            });
                adapter.notifyDataSetChanged(); break;
            default: return false;
        }
        }catch (Exception e){e.printStackTrace();}
        return  super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onQueryTextChange(final String newText){
        // Refilters on every keystroke; adapter stays null until the first scan starts.
        try {
            if (adapter != null) adapter.getFilter().filter(newText);
        } catch (Exception e){e.printStackTrace();}
        return false;
    }
    /**
     * Shows a toast first, then offers mail apps through a chooser, with the recipient passed in
     * EXTRA_EMAIL rather than in the mailto URI.
     */
    public void sendFeedback(){
        Toast.makeText(getBaseContext(), "We'd love to hear your feedback. Let me know about your issue!!!", Toast.LENGTH_SHORT).show();
        final Intent sharingIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + getAppName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "This app is pretty cool !");
        startActivity(Intent.createChooser(sharingIntent, "Send feedback..."));
    }
    /**
     * Cannot be cancelled by back or an outside touch, so the user must pick a button. OK goes to
     * openAllFilesAccessSettings; "Maybe Later" finishes the activity and ends the process.
     */
    public void showPermissionDialog() {
        Dialog permission_dialog = new AlertDialog.Builder(this)
                .setTitle("Request permissions")
                .setMessage("This app needs permission to access all files inside your device to find all apk files. The application has been thoroughly checked by the system before release so you can be assured to use it.")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> openAllFilesAccessSettings(dialogInterface, i))
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); finish(); System.exit(0);
                    }
                }).create();
        permission_dialog.setCancelable(false);
        permission_dialog.setCanceledOnTouchOutside(false);
        permission_dialog.show();
    }
}
