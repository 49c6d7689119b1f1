/*
 * Passes a caller-built intent straight through to be launched, and wraps whatever comes back
 * (result code and data intent) in an ActivityResult without checking either.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

public final class StartActivityForResultContract extends ActivityResultContract<Intent, ActivityResult> {

    public static final Companion Companion = new Companion();


    public Intent passThroughIntent(Context context, Intent input) {
        return input;
    }


    @Override
    public Intent createIntent(Context context, Intent input) {
        return this.passThroughIntent(context, input);
    }


    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // A null intent is wrapped as is; callers read the code themselves.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
