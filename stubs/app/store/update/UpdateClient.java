package store.update;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the app store's update service, which is the store's own SDK and servers and is
 * not rebuilt here. It answers that no update exists; only a test's own call to
 * {@link #setUpdateAvailable(boolean)} makes it find one. Its prompt is a plain dialog over the
 * given activity.
 */
public final class UpdateClient {

    private static boolean updateAvailable;
    private final Activity activity;

    public interface CheckCallback {
        void onChecked(boolean updateAvailable);
    }

    private UpdateClient(Activity activity) {
        this.activity = activity;
    }

    public static UpdateClient getClient(Activity activity) {
        return new UpdateClient(activity);
    }

    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public void checkUpdate(CheckCallback callback) {
        callback.onChecked(updateAvailable);
    }

    public void showUpdatePrompt() {
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("A new version of the app is in the store.")
                .setPositiveButton("Update", null)
                .setNegativeButton("Later", null)
                .show();
    }
}
