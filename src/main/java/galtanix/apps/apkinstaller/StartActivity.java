/*
 * Runs a launch screen whose two buttons open other screens. It sets up a banner ad and counts
 * launches in shared preferences to decide when to load an interstitial ad and when to show a
 * rating dialog. It also asks for storage access. onCreate runs its steps in a fixed order:
 * buttons, ads SDK start, a consent-based ad request, preferences, rating dialog, banner plus ad
 * counter, storage request, and finally the result launcher. The rating dialog and the ad counter
 * use the preferences fields, so they rely on the preferences step before them. On API 30 and up,
 * a canceled settings result while access is still missing reopens the storage dialog, which
 * repeats until access is granted or the app exits.
 */
package galtanix.apps.apkinstaller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.contract.StartActivityForResultContract;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.hsalf.smilerating.SmileRating;

public class StartActivity extends AppCompatActivity {

    public Button installButton, fileManagerButton;
    public AdView adView;
    public FrameLayout adContainer;
    public AdRequest adRequest;
    /**
     * Request code handed to requestPermissions for the runtime storage request on API 23 to 29.
     */
    public int permissionRequestCode = 345345;
    /**
     * Sent only as an intent extra; the launcher route does not use request codes.
     */
    public int fileAccessRequestCode = 4289;
    public InterstitialAd interstitialAd;
    /**
     * Assigned at the end of onCreate. requestFileAccess reads it only from a dialog click, which
     * comes after onCreate has returned.
     */
    public ActivityResultLauncher<Intent> permissionLauncher;
    /**
     * Both stay null if getSharedPreferences or edit throws; the rating dialog and the ad counter
     * would then throw inside their own try blocks.
     */
    public SharedPreferences preferences = null;
    public SharedPreferences.Editor preferencesEditor = null;
    /**
     * Launch count at which the rating dialog appears; with 2 it shows on every second counted
     * launch.
     */
    public int feedbackThreshold = 2;
    public String feedbackCountKey = "galtanix.apps.apkinstaller.OS_FEEDBACK_COUNT";
    public String feedbackShownKey = "galtanix.apps.apkinstaller.OS_SHOW_FEEDBACK";
    public String settingsName = "galtanix.apps.apkinstaller.SETTING";

    /**
     * Holds the stored count read before updateAdCounter advances it, not the new value.
     */
    public int adCount;


    private void openMainActivity(View v) {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void openAppActivity(View v) {
        startActivity(new Intent(this, AppActivity.class));
    }

    /**
     * Tries the all-files settings screen scoped to this package first. If building or launching
     * that throws, it falls back to the general all-files access screen. setResult only sets the
     * result this activity will return to its own caller.
     */
    private void requestFileAccess(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.putExtra("PERMISSIONS_REQUEST_MEMORY_ACCESS_11", fileAccessRequestCode);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI makes the settings screen open on this app's entry.
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            setResult(Activity.RESULT_OK, intent);
            permissionLauncher.launch(intent);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.putExtra("PERMISSIONS_REQUEST_MEMORY_ACCESS_11", fileAccessRequestCode);
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            setResult(Activity.RESULT_OK, intent);
            permissionLauncher.launch(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        installButton = findViewById(R.id.btnInstall);
        fileManagerButton = findViewById(R.id.btnFileManager);

        installButton.setOnClickListener((View v) -> {
            openMainActivity(v);
        });

        fileManagerButton.setOnClickListener((View v) -> {
            openAppActivity(v);
        });
        // Start-up of the ads SDK; its completion callback is empty, so nothing waits for it.
        try {
            // Init admod
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //load ad request (with consent)
        try {
            String[] publisherIds = {"pub-0000000000000000"};
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            // The update runs asynchronously and its listeners are empty, so the branch below
            // reads whatever location state is known now.
            consentInformation.requestConsentInfoUpdate(
                    publisherIds,
                    new ConsentInfoUpdateListener() {
                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // User's consent status failed to update.
                        }

                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // User's consent status successfully updated.
                        }
                    });

            // Both consent listeners are empty, so this request depends only on what
            // isRequestLocationInEeaOrUnknown() returns at this point; when true, every ad load
            // gets the npa extra set to "1".
            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
        } catch (Exception e) {
            // Any exception falls back to a plain request, so adRequest is set once this block
            // ends and the banner and interstitial never get null.
            adRequest = new AdRequest.Builder().build();
        }

        //Shared preferences setting
        try {
            preferences = this.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Load rating dialog
        try {
            // Must run after the preferences step, since it reads and writes the counters through
            // those fields.
            showRatingDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Load banner ad
        try {
            adContainer = findViewById(R.id.adContainerView);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainer.addView(adView);
            adView.setAdSize(AdSize.BANNER);
            // The banner uses the adRequest chosen above, so the npa extra applies to it too.
            adView.loadAd(adRequest);

            // Counts this launch and may load an interstitial; it uses the same adRequest.
            updateAdCounter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Request storage permission
        try {
            int level = Build.VERSION.SDK_INT;
            // API 23 to 29 use the runtime read/write storage request. API 30 and up need
            // all-files access instead, shown only when it is not yet granted. Below 23 no request
            // is made.
            if (level >= Build.VERSION_CODES.M && level < Build.VERSION_CODES.R) {
                //Request permission for Android api level >= 6.0
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode);
            } else if (level >= Build.VERSION_CODES.R) {
                //Request permission for Android api level >= 11.0
                if (!Environment.isExternalStorageManager()) {
                    showStoragePermissionDialog();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        //Set activity result call back
        permissionLauncher = registerForActivityResult(new StartActivityForResultContract(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                try {
                    // Only a canceled result is examined, and access is then rechecked directly
                    // with isExternalStorageManager instead of trusting the code.
                    if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
                        //Handle file access request
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (!Environment.isExternalStorageManager()) {
                                Toast.makeText(StartActivity.this, "Allow permission for storage access to app work correctly!", Toast.LENGTH_SHORT).show();
                                showStoragePermissionDialog();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Cycles the stored count through 1, 2, 3. A first launch reads the default 1 and stores 2;
     * the next reads 2 and stores 3; the third reads 3, resets to 1 and loads the interstitial. So
     * every third call triggers an ad.
     */
    public final void updateAdCounter() {
        adCount = preferences.getInt("galtanix.apps.apkinstaller.AD_COUNT", 1);
        if (adCount < 3) {
            preferencesEditor.putInt("galtanix.apps.apkinstaller.AD_COUNT", adCount + 1);
            preferencesEditor.commit();
        } else {
            preferencesEditor.putInt("galtanix.apps.apkinstaller.AD_COUNT", 1);
            preferencesEditor.commit();
        }

        if (adCount == 3) {
            loadInterstitialAd();
        }
    }

    /**
     * ACTION_SENDTO with an empty mailto: URI limits handlers to mail apps; the recipient, subject
     * and body travel as extras, and a chooser lets the user pick the app.
     */
    public void sendFeedbackEmail() {
        Toast toast = Toast.makeText(getBaseContext(), "We'd love to hear your feedback. Let me know about your issue!!!", Toast.LENGTH_SHORT);
        toast.show();

        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));

        email.putExtra(Intent.EXTRA_EMAIL,
                new String[] { "feedback@mail.example" });

        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Apk Installer");
        email.putExtra(Intent.EXTRA_TEXT, "This app is pretty cool !");

        startActivity(Intent.createChooser(email, "Send feedback..."));
    }

    /**
     * Loading is asynchronous; the ad is shown as soon as it arrives, and a failed load just
     * clears the field with no retry.
     */
    public final void loadInterstitialAd() {
        try {
            //Load interstitial ad
            InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;

                            // Show the ad
                            if (interstitialAd != null) {
                                interstitialAd.show(StartActivity.this);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }
                    });
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Cancel and outside touches are disabled below, so the user must pick a button. OK opens the
     * settings screen through requestFileAccess; Maybe Later finishes the activity and ends the
     * process with System.exit(0).
     */
    public void showStoragePermissionDialog() {
        Dialog requestDialog = new AlertDialog.Builder(this)
                .setTitle("Request permissions")
                .setMessage("This app needs permission to access all files inside your device to find all apk files. " +
                        "The application has been thoroughly checked by the system before release so you can be assured to use it.")
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    requestFileAccess(dialog, which);
                })
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                }).create();

        requestDialog.setCancelable(false);
        requestDialog.setCanceledOnTouchOutside(false);
        requestDialog.show();
    }

    /**
     * Runs until the shown flag is set, using the same counting cycle as the ads with
     * feedbackThreshold. A call reading the default 1 stores 2 and shows nothing; the next reads
     * 2, resets to 1 and shows the dialog. Cancel or Submit sets the flag, which stops all later
     * dialogs.
     */
    public final void showRatingDialog() {
        boolean showFeedback = preferences.getBoolean(feedbackShownKey, false);
        if (!showFeedback) {
            int feedbackCount = preferences.getInt(feedbackCountKey, 1);
            if (feedbackCount < feedbackThreshold) {
                preferencesEditor.putInt(feedbackCountKey, feedbackCount + 1);
                preferencesEditor.commit();
            } else {
                preferencesEditor.putInt(feedbackCountKey, 1);
                preferencesEditor.commit();
            }
            if (feedbackCount == feedbackThreshold) {
                try {
                    //Show dialog
                    AlertDialog ratingDialog = new AlertDialog.Builder(this)
                            .setView(R.layout.rating_dialog)
                            .create();
                    // The layout's views are looked up only after show(), once the dialog's
                    // content view has been set up.
                    ratingDialog.show();
                    final SmileRating rating = ratingDialog.findViewById(R.id.smile_rating);
                    // Preselects the middle face so a rating is always present when Submit is
                    // pressed.
                    rating.setSelectedSmile(3);
                    TextView txtCancel = ratingDialog.findViewById(R.id.btnCancel);
                    txtCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preferencesEditor.putBoolean(feedbackShownKey, true);
                            preferencesEditor.commit();
                            ratingDialog.dismiss();
                        }
                    });

                    TextView txtSubmit = ratingDialog.findViewById(R.id.btnSubmit);
                    txtSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int mCurrentStar = rating.getRating();
                            try {
                                // Ratings of 4 or more open the store page through a market: URI;
                                // 3 or less go to the feedback email. For example, 4 opens the
                                // store and 3 sends mail.
                                if (mCurrentStar >= 4) {
                                    Toast toast = Toast.makeText(getBaseContext(), "Please give us 5 stars on Google Play!!!", Toast.LENGTH_SHORT);
                                    toast.show();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=galtanix.apps.apkinstaller"));
                                    startActivity(intent);
                                } else {
                                    sendFeedbackEmail();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // The flag is set after the try, so it is saved whichever branch ran
                            // and even if launching threw.
                            preferencesEditor.putBoolean(feedbackShownKey, true);
                            preferencesEditor.commit();
                            ratingDialog.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
