/*
 * Turns an array of permission names into a permission-request intent, and turns the returned
 * intent into a map from each name to whether it was granted. Before launching,
 * getSynchronousResult lets the launcher skip the request: an empty array, or one whose
 * permissions are all already granted, yields a finished map. Anything else yields null, so
 * createIntent is used. The companion builds the intent from the request action with the names as
 * an extra.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class MultiplePermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion();


    public Intent createPermissionIntent(Context context, String[] input) {
        return Companion.createRequestIntent(input);
    }


    public ActivityResultContract.SynchronousResult getSynchronousPermissionResult(Context context, String[] input) {
        boolean result = true;
        // An empty request is answered at once with an empty map, without checking anything.
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult(MapsKt.emptyMap());
        }

        // Only when every permission is already granted can the result be given without asking
        for (String permission : input) {
            // One ungranted permission ends the scan, because the real request must go through.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        ActivityResultContract.SynchronousResult synchronousResult;
        if (result) {
            // Capacity comes from mapCapacity and is raised to at least 16; insertion order
            // follows the input array, and a repeated name keeps a single entry.
            Map grantedMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
            for (String permission : input) {
                grantedMap.put(permission, Boolean.TRUE);
            }

            synchronousResult = new ActivityResultContract.SynchronousResult(grantedMap);
        } else {
            // Null tells the caller there is no synchronous answer, so the permission intent must
            // be launched.
            synchronousResult = null;
        }

        return synchronousResult;
    }


    @Override
    public Intent createIntent(Context context, String[] input) {
        return this.createPermissionIntent(context, input);
    }


    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A non-OK code or a missing intent both mean no answer, reported as an empty map rather
        // than null.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null && permissions != null) {
            Collection granted = new ArrayList(grantResults.length);
            for (int grantResult : grantResults) {
                granted.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }
            // Names and results are paired by position after null names are dropped, and zip stops
            // at the shorter list. For names [A, B] and results [0, -1] the map is {A=true,
            // B=false}.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), granted));
        }
        return MapsKt.emptyMap();
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, String[] input) {
        return this.getSynchronousPermissionResult(context, input);
    }

    public static final class Companion {
        public Companion() {
        }

        public final Intent createRequestIntent(String[] input) {
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }
}
