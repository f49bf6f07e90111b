/*
 * Keeps one shared instance that holds the current activity, a foreground flag, a full-resync flag
 * and the app's storage directory paths. Callers register the activity with setCurrentActivity and
 * report visibility through activityResumed and activityPaused. Most other methods work through
 * that activity, so they need it set first. handleReceivedTextMessage uses the foreground flag to
 * show a message either as a dialog or as a system notification. Directory paths are worked out
 * once, created on disk and cached; the publications and previews folders sit under the files
 * directory.
 */
package com.brisanor.android.cmn.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.brisanor.android.cmn.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationManager {
    private final static Logger logger = LoggerFactory.getLogger( ApplicationManager.class );
    /**
     * Created on the first getInstance call; the protected constructor keeps other code from
     * making a second one through new outside the package.
     */
    private static ApplicationManager instance = null;

    private Activity currentActivity;
    /**
     * These paths are filled on first request and then returned unchanged. Storage that is mounted
     * or unmounted later does not move them.
     */
    private String tempDirPath = null;
    private String filesDirPath = null;
    private String publicationsDirPath = null;
    private String previewsDirPath = null;

    private boolean mForceFullResync = false;
    /**
     * Set by activityResumed and cleared by activityPaused; handleReceivedTextMessage reads it to
     * choose between a dialog and a notification.
     */
    private boolean activityVisible = false;

    protected ApplicationManager() {}

    public boolean getForceFullResync() {
        return mForceFullResync;
    }

    public void setForceFullResync(boolean resync) {
        mForceFullResync = resync;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Context getApplicationContext()
    {
        // Null while no activity is set, so isPhone and getApplicationVersion need
        // setCurrentActivity to have run first.
        return (null != currentActivity) ? currentActivity.getApplicationContext() : null;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    public boolean isApplicationInForeground() {
        return activityVisible;
    }

    public static ApplicationManager getInstance() {
        if (null == instance) {
            instance = new ApplicationManager();
        }
        return instance;
    }

    public boolean isPhone() {
        // The masked value is the screen size bucket. SMALL and NORMAL sort below LARGE and count
        // as a phone; LARGE and XLARGE do not.
        return (getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void keepScreenOn(boolean keepScreenOn) {
        // Does nothing when no activity is registered.
        if( getCurrentActivity() != null ) {
            if (keepScreenOn)
                getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void handleReceivedTextMessage(String message_text, Context context, Class<?> contextClass){
        boolean isVisible = isApplicationInForeground();

        // In the foreground, the message is shown over the current activity with a single OK
        // button and no click handler.
        if (isVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
            builder.setMessage(message_text);
            builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Intent notificationIntent = new Intent(context, contextClass);
            // SINGLE_TOP with CLEAR_TOP brings an existing instance of contextClass to the top and
            // delivers the intent to it, rather than stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("message", message_text);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so tapping opens the newest message text.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(message_text)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message_text)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    ;

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is fixed, each new message replaces the previous notification instead
            // of adding another.
            int notificationId = 0;

            manager.notify(notificationId, notification);
        }
    }

    public int getApplicationVersion() {
        Context context = getApplicationContext();
        try {
            // Reads this app's own package info; the checked NameNotFoundException is rethrown
            // unchecked.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void deleteUnnecessaryData() {
        // The path is resolved on the calling thread, which may create the files directory. Only
        // the delete runs on the new thread.
        String libraryPath = getFilesDirPath() + "/.library";
        final File libraryFile = new File(libraryPath);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a successful delete is logged; a false result is ignored silently.
                if (libraryFile.delete()) {
                    logger.debug("Delete unnecessary data finished.");
                }
            }
        });
        t.start();
    }

    public String getApplicationCacheDirPath() {
        if (null == tempDirPath) {
            //Prefer the external cache directory.
            File tmpDir = currentActivity.getExternalCacheDir();
            // The external cache is used only when it exists and storage is mounted; otherwise the
            // internal cache directory is used.
            if (tmpDir == null || !isExternalStorageWritable()) {
                //If storage is not mounted or unavailable
                //we will use internal cache dir.
                tmpDir = currentActivity.getCacheDir();
            }
            // Creates the directory if it is missing; an existing directory is left as it is.
            tmpDir.mkdirs();
            tempDirPath = tmpDir.getAbsolutePath();
        }
        return tempDirPath;
    }

    public String getInternalFilesDirPath() {
        String result = null;
        // Unlike the other path getters, this one is not cached and returns null when no activity
        // is set.
        if( currentActivity != null ) {
            currentActivity.getFilesDir().mkdirs();
            result = currentActivity.getFilesDir().getAbsolutePath();
        }
        return result;
    }

    public String getFilesDirPath() {
        if (null == filesDirPath) {
            //Prefer the external files directory.
            File tmpDir = currentActivity.getExternalFilesDir(null);
            if (tmpDir == null  || !isExternalStorageWritable()) {
                //If storage is not mounted or unavailable
                //we will use internal files dir.
                tmpDir = currentActivity.getFilesDir();
            }
            tmpDir.mkdirs();
            filesDirPath = tmpDir.getAbsolutePath();
        }
        return filesDirPath;
    }

    public String getPublicationsDirPath() {
        if (null == publicationsDirPath) {
            // The folder is nested under getFilesDirPath, so it lands on external storage whenever
            // that was chosen for the files directory.
            publicationsDirPath = getFilesDirPath() + "/.publications";
            File tmpDir = new File(publicationsDirPath);
            tmpDir.mkdirs();
        }
        return publicationsDirPath;
    }

    public String getPreviewsDirPath() {
        if (null == previewsDirPath) {
            previewsDirPath = getFilesDirPath() + "/.previews";
            File tmpDir = new File(previewsDirPath);
            tmpDir.mkdirs();
        }
        return previewsDirPath;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so it counts as not writable here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
