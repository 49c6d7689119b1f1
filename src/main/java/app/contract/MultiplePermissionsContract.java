package app.contract;

import android.content.Context;
import android.content.Intent;

import g5.e_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import r4.g_2;
import r4.k_2;

import s4.p_2;
import s4.w_2;
import s4.x_2;

/**
 * Requests several permissions at once and returns a map from each permission name to whether it
 * was granted.
 */
public final class MultiplePermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion();


    public Intent createPermissionIntent(Context context, String[] input) {
        return Companion.createRequestIntent(input);
    }


    public ActivityResultContract.SynchronousResult getSynchronousPermissionResult(Context context, String[] input) {
        boolean result = true;
        // An empty request resolves synchronously, so no permission request is launched for it.
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult(x_2.d());
        }

        // Only when every permission is already granted can the result be given without asking
        for (String permission : input) {
            // Any non-zero value ends the scan, because one ungranted permission means the real
            // request must go through.
            if (z0.a_2.a(context, permission) != 0) {
                result = false;
                break;
            }
        }

        ActivityResultContract.SynchronousResult synchronousResult;
        if (result) {
            // LinkedHashMap keeps the entries in the order of input.
            Map grantedMap = new LinkedHashMap(e_2.a(w_2.a(input.length), 16));
            for (String permission : input) {
                g_2 pair = k_2.a(permission, Boolean.TRUE);
                grantedMap.put(pair.c(), pair.d());
            }

            synchronousResult = new ActivityResultContract.SynchronousResult(grantedMap);
        } else {
            // Null tells the caller to launch the request intent.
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
        // -1 is RESULT_OK
        if (resultCode != -1) {
            // A non-OK result, a null intent and missing extras all give the same fallback value
            // as an empty request.
            return x_2.d();
        }
        if (intent == null) {
            return x_2.d();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null && permissions != null) {
            Collection granted = new ArrayList(grantResults.length);
            for (int grantResult : grantResults) {
                // Only a grant result of 0 counts as granted.
                granted.add(grantResult == 0);
            }
            return x_2.g((Iterable) p_2.u((Iterable) s4.e_2.j(permissions), granted));
        }
        return x_2.d();
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, String[] input) {
        return this.getSynchronousPermissionResult(context, input);
    }

    public static final class Companion {
        public Companion() {
        }

        public final Intent createRequestIntent(String[] input) {
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            return intent;
        }
    }
}
