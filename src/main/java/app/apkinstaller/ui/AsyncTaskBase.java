/*
 * Runs a task in the style of AsyncTask. execute calls onPreExecute on the calling thread, then
 * runs doInBackground on a single-thread executor. The result is posted to the main looper, which
 * hands it to onPostExecute. publishProgress sends values from the worker to onProgressUpdate on
 * the UI thread.
 */
package app.apkinstaller.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskBase {
    public Activity activity;
    public ExecutorService executor;
    public Handler handler;

    public AsyncTaskBase(Activity activity) {
        // With one worker thread, repeated execute calls on the same instance run one after
        // another, in order.
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
    }

    private void deliverProgress(Object[] progressValues) {
        onProgressUpdate(progressValues);
    }

    private void deliverResult(Object result) {
        // result has the static type Object, so Java wraps it here. onPostExecute receives a
        // one-element array whose first entry is doInBackground's return value.
        onPostExecute(result);
    }

    private void postResult(Object result) {
        this.activity.runOnUiThread(() -> AsyncTaskBase.this.deliverResult(result));
    }

    private void runInBackground(Object[] parameters) {
        Object result = doInBackground(parameters);
        this.handler.post(() -> AsyncTaskBase.this.postResult(result));
    }

    public abstract Object doInBackground(Object... params);

    public final void execute(Object... parameters) {
        onPreExecute();
        this.executor.execute(() -> AsyncTaskBase.this.runInBackground(parameters));
    }

    public abstract void onPostExecute(Object... result);

    public abstract void onPreExecute();

    public abstract void onProgressUpdate(Object... values);

    public void publishProgress(Object... progressValues) {
        this.activity.runOnUiThread(() -> AsyncTaskBase.this.deliverProgress(progressValues));
    }

    public void shutdown() {
        this.executor.shutdown();
    }

    public void start(Object... parameters) {
        execute(parameters);
    }
}
