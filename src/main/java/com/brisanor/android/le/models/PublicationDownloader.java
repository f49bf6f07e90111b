/*
 * Drives one publication through download, unpacking and completion: initiateDownload asks for a
 * download URL, the archive is fetched into a cache file, unpacked into the publication's storage
 * root, and then its size and downloaded version are recorded. The publication's download state
 * enum is the shared state that every step writes and reads; each change is saved with update and
 * pushed to observers, whose flag, progress fraction and text notifyObservers derives from that
 * state. Asynchronous callbacks compare their own request with the current field, so once
 * cleanupDownloadOperation nulls the fields or a new download replaces them, older results are
 * ignored. Delayed handlers return CANCELED and ERROR to NONE after half a second.
 */
package com.brisanor.android.le.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.LibraryActivity;
import com.brisanor.android.le.PublicationReaderActivity;
import com.brisanor.android.le.managers.AnalyticsManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.network.PublicationDownloadPathNetworkRequest;
import com.brisanor.android.network.requests.FileDownloadNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.brisanor.android.utils.NetworkUtil;
import com.bravedex.utils.Unarchiver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * initiateDownload installs this object as the delegate of the progress calculator it creates.
 */
public class PublicationDownloader implements DownloadProgressCalculator.DownloadProgressCalculatorDelegate {
    private static final Logger logger = LoggerFactory.getLogger(PublicationDownloader.class);

    // Share of the overall progress bar taken by the download; the rest is unpacking
    private static final float DOWNLOAD_PROGRESS_PORTION = 0.7f;

    /**
     * The record whose download state enum drives every branch here; notifyObservers reads it on
     * each refresh.
     */
    private Publication publication;
    /**
     * The path request currently in flight. Its callbacks run only while it is still this field,
     * so nulling it in cleanup or replacing it in a new initiateDownload silences the older
     * callbacks.
     */
    private PublicationDownloadPathNetworkRequest downloadPathRequest;
    /**
     * The archive request currently in flight, guarded the same way. Its progress, success and
     * error callbacks all compare against this field.
     */
    private FileDownloadNetworkRequest fileDownloadRequest;
    /**
     * Created in initiateDownload and nulled in cleanup. While the state is DOWNLOADING, a null
     * calculator makes notifyObservers fall back to NONE.
     */
    private DownloadProgressCalculator downloadProgressCalculator;
    /**
     * Created lazily by the first addDownloadObserver, so it is null until then; every use checks
     * for null first.
     */
    private ArrayList<PublicationDownloadObserver> observers;
    /**
     * Last fraction reported by the unarchiver, blended into the UNPACKING progress; reset to 0
     * once unpacking ends either way.
     */
    private float mUnarchiveProgress;

    /**
     * Both locks are acquired in initiateDownload only while null and released only in
     * cleanupDownloadOperation, so a repeated start never acquires them twice.
     */
    private PowerManager.WakeLock mDownloadCpuWakeLock;
    private WifiManager.WifiLock mDownloadWifiLock;

    public PublicationDownloader(Publication publication) {
        this.publication = publication;
    }

    /**
     * Receives UI updates. setDownloadProgress gets -1 for the WAITING and DELETING states and
     * otherwise a value up to 1.
     */
    public interface PublicationDownloadObserver {
        void updateActionButton();

        void setDownloadStateEnabled(boolean enabled, boolean animated);

        boolean isDownloadingStateEnabled();

        void setDownloadProgress(float progressPct, String text);
    }

    /**
     * A duplicate observer is not added twice. Every call, including one for a known observer,
     * pushes the current state at once, so a newly attached view matches a download that is
     * already running.
     */
    public void addDownloadObserver(PublicationDownloadObserver delegate){
        if(observers==null){
            observers = new ArrayList<PublicationDownloadObserver>();
        }
        if(!observers.contains(delegate)){
            observers.add(delegate);
        }
        notifyObservers();
    }

    /**
     * Turns off the observer's downloading look without animation before dropping it; an observer
     * that was never added is ignored.
     */
    public void removeDownloadObserver(PublicationDownloadObserver delegate){
        if(observers!=null){
            if(observers.contains(delegate)){
                delegate.setDownloadStateEnabled(false, false);
                observers.remove(delegate);
            }
        }
    }

    /**
     * Does nothing when the connection check fails. Otherwise it keeps an existing calculator,
     * shows WAITING, and starts the path request. The locks are taken only after that request has
     * been started.
     */
    public void initiateDownload() {
        if (NetworkUtil.checkInternetConnection(ApplicationManager.getInstance().getCurrentActivity(), true)) {
            if (downloadProgressCalculator == null) {
                downloadProgressCalculator = new DownloadProgressCalculator();
                downloadProgressCalculator.delegate = this;
            }

            publication.setDownloadStateEnum( PublicationDownloadState.WAITING);
            publicationDownloadStateChanged();

            // The final local and the field get the same object, so each callback can later tell
            // whether its request is still the current one.
            final PublicationDownloadPathNetworkRequest pathRequest = downloadPathRequest = new PublicationDownloadPathNetworkRequest(publication);
            pathRequest.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
                public void onSuccess(Object response) {
                    // A download cancelled while its path was asked for does not start
                    if (pathRequest != downloadPathRequest) {
                        return;
                    }
                    URL downloadURL = pathRequest.getDownloadURL();
                    startDownloadingPublicationFromURL(publication, downloadURL);
                }

                public void onError(Throwable error) {
                    // Only the current path request may turn a failure into ERROR; a cancelled one
                    // just prints its error.
                    if (pathRequest == downloadPathRequest) {
                        downloadFailedWithError(error);
                    }
                    System.out.println("ERRrr..: " + error);
                }
            });

            // Without an application context neither lock is taken; cleanup tolerates the null
            // fields.
            Context context = ApplicationManager.getInstance().getApplicationContext();
            if (context!=null) {
                if (mDownloadCpuWakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    mDownloadCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PublicationDownloadingLock");
                    mDownloadCpuWakeLock.acquire();
                }
            }

            if (context!=null) {
                if(mDownloadWifiLock==null) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    mDownloadWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PublicationDownloadingWifiLock");
                    mDownloadWifiLock.acquire();
                }
            }
        }
    }

    /**
     * CANCELED is set before the file request is cancelled. An error that the cancelled request
     * reports while it is still the current field therefore reaches downloadFailedWithError, which
     * keeps CANCELED. The unarchiver is not stopped here; its success handler sees the changed
     * state and deletes what it unpacked.
     */
    public void cancelDownload() {
        publication.setDownloadStateEnum(PublicationDownloadState.CANCELED);
        publicationDownloadStateChanged();
        // Logged after the state change, so analytics records CANCELED.
        AnalyticsManager.getInstance().logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
        if (this.fileDownloadRequest != null) {
            this.fileDownloadRequest.cancel();
        }
        cleanupDownloadOperation();

        // The CANCELED state is shown for half a second before falling back to NONE, so observers
        // get to display the canceled text first; a download started again by then goes on.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (publication.getDownloadStateEnum() == PublicationDownloadState.CANCELED) {
                    publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    publicationDownloadStateChanged();
                }
            }
        }, 500);
    }

    /**
     * When the download was already cancelled, the state, the cleanup and the log are all skipped.
     * The delayed reset is still posted, but it changes nothing because the state is not ERROR.
     */
    private void downloadFailedWithError(Throwable error) {
        if(publication.getDownloadStateEnum()!=PublicationDownloadState.CANCELED){
            publication.setDownloadStateEnum(PublicationDownloadState.ERROR);
            publicationDownloadStateChanged();
            cleanupDownloadOperation();
            AnalyticsManager.getInstance().logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
        }
        // ERROR falls back to NONE after half a second, unless a new download has started by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (publication.getDownloadStateEnum() == PublicationDownloadState.ERROR) {
                    publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    publicationDownloadStateChanged();
                }
            }
        }, 500);
    }

    /**
     * The notification or toast goes out before the state becomes FINISHED. The current version is
     * stored as the downloaded one before the state is saved and broadcast.
     */
    private void downloadFinishedSuccessfully() {
        attemptToTriggerDownloadFinishNotifications();
        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        publication.setDownloadedVersion(publication.getVersion());
        publicationDownloadStateChanged();
        cleanupDownloadOperation();
        AnalyticsManager.getInstance().logPublicationDownload(publication.getProductIdentifier(), publication.getName(), publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
    }

    /**
     * In the background the user gets a system notification. In the foreground on any activity
     * other than LibraryActivity they get a toast; on LibraryActivity nothing is sent beyond the
     * observers' own update.
     */
    protected void attemptToTriggerDownloadFinishNotifications() {
        if (!ApplicationManager.getInstance().isApplicationInForeground()) {
            triggerDownloadFinishNotification();
        }else if(!(ApplicationManager.getInstance().getCurrentActivity() instanceof LibraryActivity)){
            triggerDownloadFinishToast();
        }
    }

    protected void triggerDownloadFinishToast() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        String msg = publication.getName()+" - "+context.getResources().getString(R.string.PublicationDownloadedNotification_Text);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Tapping the notification opens PublicationReaderActivity with the product identifier as an
     * extra. The publication id serves as both the PendingIntent request code and the notification
     * id. Each publication therefore gets its own intent and notification, and a later one for the
     * same publication replaces the earlier one. FLAG_UPDATE_CURRENT refreshes the extras.
     */
    protected void triggerDownloadFinishNotification() {
        Context context = ApplicationManager.getInstance().getApplicationContext();

        Class<?> activeActivityClass = PublicationReaderActivity.class;

        Intent notificationIntent = new Intent(context, activeActivityClass);

        String productIdentifier = publication.getProductIdentifier();
        notificationIntent.putExtra("extra_publication_identifier", productIdentifier);

        PendingIntent pIntent = PendingIntent.getActivity(context, publication.getId().intValue(), notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(sk.brisanor.android.debug.R.drawable.notification_icon);
        builder.setContentTitle(publication.getName());
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setTicker(publication.getName()+" - "+context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        builder.setContentText(context.getResources().getString(R.string.PublicationDownloadedNotification_Text));

        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(publication.getId().intValue(), notification);
    }

    /**
     * Releases everything a download holds: the progress calculator, the path request, the running
     * file request, and the CPU and Wi-Fi locks. Each is nulled after release, so calling this
     * twice is harmless.
     */
    private void cleanupDownloadOperation() {
        downloadProgressCalculator = null;
        if (this.downloadPathRequest != null) {
            this.downloadPathRequest.cancel();
            this.downloadPathRequest = null;
        }
        if (this.fileDownloadRequest != null) {
            this.fileDownloadRequest.cancel();
            this.fileDownloadRequest = null;
        }

        if (mDownloadCpuWakeLock != null) {
            mDownloadCpuWakeLock.release();
            mDownloadCpuWakeLock = null;
        }

        if (mDownloadWifiLock != null) {
            mDownloadWifiLock.release();
            mDownloadWifiLock = null;
        }
    }

    /**
     * The publication is saved first; each observer then refreshes its action button before the
     * shared progress refresh in notifyObservers.
     */
    private void publicationDownloadStateChanged() {
        publication.update();

        if (this.observers != null) {
            for (PublicationDownloadObserver delegate : observers){
                delegate.updateActionButton();
            }
            notifyObservers();
        }
    }

    /**
     * The only caller passes the field's own publication. The parameter supplies the record id for
     * the file name, and the state is written through the field.
     */
    private void startDownloadingPublicationFromURL(Publication publication, URL url) {
        this.publication.setDownloadStateEnum( PublicationDownloadState.DOWNLOADING);
        this.publicationDownloadStateChanged();

        // Each request downloads its archive into the cache directory under the record id and its
        // start, so a cancelled one never touches the next one's; it is deleted once unpacking
        // ends either way, or when the download fails or is cancelled.
        String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() + "/" + Long.valueOf(publication.getRecordId()).toString() + "-" + System.nanoTime() + ".download";
        final FileDownloadNetworkRequest request = fileDownloadRequest = new FileDownloadNetworkRequest(url.toString(), downloadDestination);
        fileDownloadRequest.setProgressHandler(new NetworkRequest.ProgressHandler() {
            public void onProgressUpdate(long bytesRead, long totalBytesRead, long totalBytesExpectedToRead) {
                // The field is read once into a local, so a cleanup running between the check and
                // the call cannot leave a null calculator in use.
                DownloadProgressCalculator calculator = downloadProgressCalculator;
                if (calculator != null && request == fileDownloadRequest) {
                    calculator.handleProgressUpdate(bytesRead, totalBytesRead, totalBytesExpectedToRead);
                }
            }
        });
        fileDownloadRequest.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
            public void onSuccess(Object response) {
                System.out.println("File downloaded at path: " + downloadDestination);
                // A download cancelled after its last bytes arrived is not unpacked
                if (request != fileDownloadRequest) {
                    deleteFileAsync(new File(downloadDestination));
                    return;
                }
                unarchivePublicationAtPath(publication, downloadDestination);
            }

            public void onError(Throwable error) {
                System.out.println("File download failed with error: " + error);
                deleteFileAsync(new File(downloadDestination));
                // A cancelled request ends with an error of its own, which the download no longer hears
                if (request == fileDownloadRequest) {
                    downloadFailedWithError(error);
                }
            }
        });
    }

    /**
     * UNPACKING is set before the unarchiver starts, so a cancel during unpacking changes the
     * state that the success handler checks. Files are unpacked into the publication's storage
     * root.
     */
    private void unarchivePublicationAtPath(final Publication publication, final String downloadPath) {
        this.publication.setDownloadStateEnum(PublicationDownloadState.UNPACKING);
        this.publicationDownloadStateChanged();

        String unarchiveDestination = publication.getStorageRootPath();
        Unarchiver unarchiver = new Unarchiver(downloadPath, unarchiveDestination);
        unarchiver.setProgressHandler(new Unarchiver.ProgressHandler() {
            public void onProgressUpdate(float progress) {
                mUnarchiveProgress = progress;
                notifyObservers();
            }
        });

        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            public void onSuccess(Object response) {
                // The downloaded archive is deleted whether the unpacked result is kept or
                // discarded.
                deleteFileAsync(new File(downloadPath));
                // A download cancelled while unpacking does not finish; what was unpacked is deleted
                if (publication.getDownloadStateEnum() != PublicationDownloadState.UNPACKING) {
                    // Observers are told only after deleteStoredFiles runs its callback, and by
                    // then the state has already left UNPACKING.
                    mUnarchiveProgress = 0;
                    publication.deleteStoredFiles(new Runnable() {
                        public void run() {
                            publicationDownloadStateChanged();
                        }
                    });
                    return;
                }

                // The unpacked size is measured by walking the storage root and saved before
                // downloadFinishedSuccessfully changes the state.
                long size = getDirSize(new File(publication.getStorageRootPath()));
                publication.setSizeInBytes(size);
                publication.update();

                downloadFinishedSuccessfully();
                // Cleared after FINISHED is broadcast; the FINISHED branch reports 1.0 and does
                // not read this value.
                mUnarchiveProgress = 0;
            }

            public void onError(Throwable error) {
                deleteFileAsync(new File(downloadPath));

                // The error is reported before the progress is cleared; the ERROR branch reports 0
                // whatever this value holds.
                downloadFailedWithError(error);
                mUnarchiveProgress = 0;
                System.out.println("ERRrr..: " + error);
            }
        });
    }

    /**
     * NONE, FINISHED, CANCELED, ERROR and DELETING all count as not in progress.
     */
    public boolean isDownloadInProgress() {
        PublicationDownloadState downloadState = publication.getDownloadStateEnum();
        return downloadState == PublicationDownloadState.WAITING || downloadState == PublicationDownloadState.DOWNLOADING || downloadState == PublicationDownloadState.UNPACKING;
    }

    /**
     * Adds up file lengths recursively; directories add only their contents, and a directory that
     * does not exist yields 0.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size += getDirSize(fileList[i]);

                } else {
                    size += fileList[i].length();

                }

            }

        }

        return size;

    }
    /**
     * Turns the current state into an enabled flag, a progress fraction and status text, then
     * hands them to every observer. The download fills 70% of the bar and unpacking fills the
     * rest. For example, download progress 0.5 gives 0.7 × 0.5 = 0.35, and unarchive progress 0.5
     * gives 0.7 + 0.3 × 0.5 = 0.85.
     */
    private void notifyObservers() {
        if(this.observers!=null && this.observers.size()>0){
            boolean enableDownLoadingState = false;
            String statusText = null;
            float progressPct = 0;
            Publication publication = this.publication;
            PublicationDownloadState downloadState = publication.getDownloadStateEnum();
            Context context = ApplicationManager.getInstance().getApplicationContext();

            switch (downloadState) {
                case NONE:
                    enableDownLoadingState = false;
                    statusText = null;
                    progressPct = 0;
                    break;
                case WAITING:
                    enableDownLoadingState = true;
                    statusText = context.getString(R.string.Library_PublicationPurchasingState_Preparing);
                    // -1 is outside the 0 to 1 range, and the clamp below leaves it unchanged.
                    progressPct = -1f;
                    break;
                case DELETING:
                    enableDownLoadingState = true;
                    statusText = context.getString(R.string.Global_Deleting_Title);
                    progressPct = -1f;
                    break;
                case DOWNLOADING:
                    // A missing calculator in DOWNLOADING means cleanup has already run. The state
                    // is then set to NONE in memory only, without update or a second broadcast.
                    if (downloadProgressCalculator != null) {
                        enableDownLoadingState = true;
                        statusText = downloadProgressCalculator.calculateDownloadProgressString();
                        progressPct = DOWNLOAD_PROGRESS_PORTION * downloadProgressCalculator.calculateDownloadProgress();
                    } else {
                        enableDownLoadingState = false;
                        statusText = null;
                        progressPct = 0;
                        publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    }
                    break;
                case UNPACKING:
                    enableDownLoadingState = true;
                    statusText = context.getString(R.string.Library_PublicationPurchasingState_Unpacking);
                    progressPct = DOWNLOAD_PROGRESS_PORTION + (1f - DOWNLOAD_PROGRESS_PORTION) * mUnarchiveProgress;
                    break;
                case FINISHED:
                    enableDownLoadingState = false;
                    statusText = context.getString(R.string.Library_PublicationPurchasingState_Done);
                    progressPct = 1.0f;
                    break;
                // CANCELED and ERROR keep the downloading look enabled, so their text stays
                // visible until the delayed reset to NONE.
                case CANCELED:
                    enableDownLoadingState = true;
                    statusText = context.getString(R.string.Global_Canceled_Title);
                    progressPct = 0;
                    break;
                case ERROR:
                    enableDownLoadingState = true;
                    statusText = context.getString(R.string.Library_PublicationPurchasingState_Error);
                    progressPct = 0;
                    break;
            }
            // Only the upper bound is clamped, which caps a calculator value above 1 and keeps the
            // -1 marker.
            progressPct = Math.min(1, progressPct);
            for (PublicationDownloadObserver delegate : observers){
                // The enabled flag is set, with animation, only when it differs from what the
                // observer already shows; progress and text are sent to every observer on each
                // refresh.
                boolean isRepaint = delegate.isDownloadingStateEnabled()!=enableDownLoadingState;
                if(isRepaint){
                    delegate.setDownloadStateEnabled(enableDownLoadingState, true);
                }
                delegate.setDownloadProgress(progressPct,statusText);
            }
        }
    }

    /**
     * Public entry point that re-sends the current state without changing it.
     */
    public void downloadStateSignificantlyChanged() {
        notifyObservers();
    }

    /**
     * Deletes the file on a new background thread so disk work stays off the caller's thread. A
     * failed delete is silent; only success is logged, at debug level.
     */
    private  void deleteFileAsync(final File file) {
        if (file != null) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    boolean result = file.delete();
                    if(result) logger.debug("Delete file finished. "+file.getAbsolutePath());
                }
            }).start();
        }
    }
}
