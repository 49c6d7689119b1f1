/*
 * Checks two result contracts against the androidx activity-result protocol. For
 * MultiplePermissionsContract it covers the request intent, the result that is given at once
 * without asking, and the parsing of the returned grant arrays. For StartActivityForResultContract
 * it checks that the caller's intent is launched unchanged and that the result comes back through
 * a launcher registered on a registry. Robolectric supplies the application, the permission grants
 * and the activity that receives the result.
 */
package app.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MultiplePermissionsContract permissions = new MultiplePermissionsContract();
    /**
     * Two names let the tests show a result per name and the case where only one of them is
     * granted.
     */
    private final String[] names = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void permissionsRequestIntentAndResultWithoutAsking() {
        Intent request = permissions.createIntent(app, names);
        // These action and extra keys are the ones the androidx activity framework reads to show
        // its permission request screen.
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(names, request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

        // An empty request needs no dialog, so a result is given at once, and it is an empty map.
        assertEquals(Collections.emptyMap(), permissions.getSynchronousResult(app, new String[0]).getValue());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With only CAMERA granted there is no immediate result. Null tells the caller to launch
        // the real request.
        assertNull(permissions.getSynchronousResult(app, names));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Map<String, Boolean> granted = new LinkedHashMap<>();
        granted.put(Manifest.permission.CAMERA, true);
        granted.put(Manifest.permission.RECORD_AUDIO, true);
        // Once both are granted, the immediate result maps each name to true, in request order.
        assertEquals(granted, permissions.getSynchronousResult(app, names).getValue());
    }

    @Test
    public void permissionsResultMapsEachNameToItsGrant() {
        // Stands in for the data returned by the permission screen: names and grant codes in two
        // arrays, matched by index.
        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", names)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Map<String, Boolean> expected = new LinkedHashMap<>();
        expected.put(Manifest.permission.CAMERA, true);
        expected.put(Manifest.permission.RECORD_AUDIO, false);
        // GRANTED becomes true and DENIED becomes false. Index 0 pairs with CAMERA and index 1
        // with RECORD_AUDIO.
        assertEquals(expected, permissions.parseResult(Activity.RESULT_OK, data));

        // A result code other than RESULT_OK, a null intent, or an intent without the extras each
        // give an empty map rather than an error.
        assertTrue(permissions.parseResult(Activity.RESULT_CANCELED, data).isEmpty());
        assertTrue(permissions.parseResult(Activity.RESULT_OK, null).isEmpty());
        assertTrue(permissions.parseResult(Activity.RESULT_OK, new Intent()).isEmpty());
    }

    @Test
    public void startActivityForResultPassesTheIntentAndBringsBackTheResult() {
        StartActivityForResultContract contract = new StartActivityForResultContract();
        Intent settings = new Intent("some.action");
        // createIntent returns the very object it was given, not a copy.
        assertSame(settings, contract.createIntent(app, settings));

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        AtomicReference<ActivityResult> received = new AtomicReference<>();
        // Registering on the activity's registry ties the contract to a callback, and
        // received::set keeps whatever that callback gets.
        ActivityResultLauncher<Intent> launcher = activity.getActivityResultRegistry().register("test", contract, received::set);
        launcher.launch(settings);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("some.action", started.getAction());
        // A result fed back for the started intent must reach the callback as an ActivityResult
        // holding both the code and the data intent.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent("answer"));
        assertEquals(Activity.RESULT_OK, received.get().getResultCode());
        assertEquals("answer", received.get().getData().getAction());
    }
}
