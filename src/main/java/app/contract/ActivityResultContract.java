package app.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Contracts define their input type and the result type. Contracts don't
 * have the core logic on how to communicate with the Activities.
 *
 * @param <I> the type used to launch the contract
 * @param <O> the type that will be returned from an Activity that follows this contract
 */
public abstract class ActivityResultContract<I, O> {

    /**
     * Create an intent used to start an activity for result based on the provided input
     *
     * @param context Context to be used to build an intent
     * @param input   parameter used to create the intent
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Turns the result of a started activity into the output of this contract.
     *
     * @param resultCode Result code to tell if the activity finished successfully
     * @param intent     Intent returned from the activity
     * @return The parsed output
     */
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * Provides a SynchronousResult<O> if the contract can provide a result
     * without starting an activity. By default there is none.
     *
     * @param input     input used to provide the synchronous result
     * @return a synchronous result, or null
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        // Returning null means the launcher always starts the activity built by createIntent.
        return null;
    }

    /**
     * Holds a result produced without starting any activity. The value is fixed at construction
     * and may itself be null.
     */
    public static final class SynchronousResult<T> {

        public final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return value;
        }
    }
}
