package com.brisanor.android.le.managers;

import android.content.Context;
import android.os.Handler;

import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.PublicationStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves publication data left in the old AIR storage folder into each publication's current
 * storage folder, running on a worker thread and reporting progress and completion on the main
 * thread.
 */
public class MigrationManager {

    private static String LOG_TAG = "MigrateManager";
    private final static Logger logger = LoggerFactory.getLogger(MigrationManager.class);


    /**
     * Created on the thread that constructs this manager, so listener callbacks run on that
     * thread's looper; it must be built on the main thread.
     */
    private Handler mMainThreadHandler = new Handler();
    private Thread mWorkerThread;
    private Context mContext;
    private MigrationListener mListener;
    private Throwable mThrowable;

    private long mTotalBytes = 0;
    private long mBytesMigrated = 0;
    private int mActualProgress = 0;

    private static int MIN_PROGRESS_CHANGE = 2;


    public MigrationManager(Context ctx) {
        mContext = ctx;
    }

    public int getActualProgress(){
        return mActualProgress;
    }

    /**
     * Checks on disk if there is old AIR data which needs to be converted.
     */
    public boolean hasOldData() {
        boolean hasData = false;
        if(mContext == null) {
            //silently return, no error is that
            return hasData;
        }

        File storageDir = getAIRStorageDirectory();
        // A missing folder means no old data; the root listing is only logged for debugging.
        if(!storageDir.exists()) {
            logger.debug("AIR storage directory does not exist.");

            //print debug info about directory structure
            File root = mContext.getFilesDir().getParentFile();
            File[] list = root.listFiles();
            logger.debug("Root dir structure: ");
            for (File f : list) {
                logger.debug(f.getName());
            }
        } else {
            //if there is old AIR dir, check if it's empty or not
            File[] list = storageDir.listFiles();
            if(list.length == 0) {
                logger.debug("AIR storage directory is empty.");
            } else {
                hasData = true;
            }
        }
        return hasData;
    }

    /**
     * A second call while a migration is still running is ignored, and the earlier listener is
     * kept.
     */
    public void startMigrationAsync(final MigrationListener listener) {
        if(mWorkerThread != null && mWorkerThread.isAlive()){
            return;
        }
        mListener = listener;
        mBytesMigrated = 0;
        mActualProgress = 0;
        mWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = internalMigrate();
                notifyComplete(success);
            }
        }
        );
        mWorkerThread.start();
    }



    /**********************
     * Internal methods
     ********************/

    /**
     * Dispatches the complete event to listeners, in UI thread.
     * @param success indicates whether the migration was successfull.
     */
    protected void notifyComplete(boolean success) {
        if(success) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onComplete();
                    }
                }
            });
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onError(mThrowable);
                    }
                }
            });
        }
    }


    /**
     * Performs the migration in current thread, should be ran in worker thread.
     */
    protected boolean internalMigrate(){
        boolean migrated = false;
        logger.debug("Starting internal migrate");
        File storageDir = getAIRStorageDirectory();
        if(!storageDir.exists()) {
            logger.debug("AIR storage directory does not exist, returning");
        } else {
            // The total is measured before anything is moved so progress can be expressed as a
            // percentage of the starting size.
            mTotalBytes = countSize(storageDir);
            logger.debug("Size of storage folder before migration: {}", mTotalBytes);
            File[] list = storageDir.listFiles();
            // Each top-level entry is expected to be a per-publication folder holding a
            // "publication" subfolder; any other sibling content is deleted and counted as
            // migrated.
            for (File pf : list) {
                if(!pf.isDirectory()) {
                    //there shouldn't be files in here, they should be in folders
                    //throw it away
                    mBytesMigrated += pf.length();
                    pf.delete();
                } else {
                    logger.debug("Going to check in: "+ pf.getName());
                    File[] subs = pf.listFiles();
                    if(subs.length == 0) {
                        //there is nothing inside the folder, throw it away
                        logger.debug("It is empty, continue to next one");
                        pf.delete();
                    } else {
                        //the folder is not empty, see what's inside
                        for (File sub : subs) {
                            if(sub.getName().equals("publication")) {
                                logger.debug("Found publication folder, we will migrate.");
                                boolean result = movePublication(sub);
                                if(!result) {
                                    logger.debug("Migration of publication has failed for: "+ pf.getAbsolutePath());
                                }
                            } else {
                                logger.debug("Found "+ sub.getName() + " folder, deleting it.");
                                mBytesMigrated += countSize(sub);
                                recursiveDelete(sub);
                                dispatchProgressUpdate();
                            }
                        }
                        // Runs after all children are handled; a directory delete succeeds only
                        // when it is empty.
                        pf.delete();
                    }
                }
            }
            logger.debug("Size of storage folder after migration: {}", countSize(storageDir));
            storageDir.delete();
            migrated = true;
        }
        return migrated;
    }


    /**
     * Moves publication files from old location to the new one.
     * @param rootFolder root folder of publication files e.g. <uid>/publication/
     * @return false when the files could not be copied, true otherwise
     */
    protected boolean movePublication(File rootFolder) {
        String pid = rootFolder.getParentFile().getName();
        Publication publication = PublicationStore.getInstance().getPublicationWithProductIdentifier(pid);
        if(publication == null) {
            //Sometimes folders are named com.brisanor.xxxx, so look for it too:
            publication = PublicationStore.getInstance().getPublicationWithProductIdentifier("com.brisanor."+pid);
        }
        if(publication != null) {
            logger.debug("Found also a record for the folder, update it.");
            File destFolder = publication.getStorageRootFolder();
            // A rename is a cheap move within the same filesystem; the copy fallback covers cases
            // where the rename fails, for example when the destination already exists.
            boolean copySuccess = rootFolder.renameTo(destFolder);
            if(!copySuccess) {
                //just to be sure, if renameTo doesn't work
                logger.debug("Simple folder rename failed, let's copy file by file");
                copySuccess = copyAssets(rootFolder, destFolder);
            } else {
                mBytesMigrated += countSize(destFolder);
                dispatchProgressUpdate();
            }
            // The record is marked downloaded only when the files arrived; after a failed copy the
            // source is kept, as it is that publication's only copy of its data.
            if(copySuccess) {
                publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
                publication.setDownloadedVersion(publication.getVersion());
                publication.update();
            } else {
                return false;
            }
        } else {
            logger.debug("Unable to find record for ID: " + pid);
        }
        recursiveDelete(rootFolder);
        return true;
    }

    /**
     * Copy asset files recursively from a source folder to the destination one.
     * @param fromFolder source folder
     * @param toFolder destination folder
     */
    protected boolean copyAssets(File fromFolder, File toFolder)  {

        File[] files = fromFolder.listFiles();
        if(files == null || files.length == 0) {
            return true;
        }
        for (File f : files) {
            if(f.isDirectory()) {
                if(!copyAssets(f, new File(toFolder, f.getName()))) {
                    return false;
                }
            } else {
                try (InputStream in = new FileInputStream(f)) {
                    if(!toFolder.exists()) {
                        toFolder.mkdirs();
                    }
                    File outFile = new File(toFolder, f.getName());
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        copyFile(in, out);
                        out.flush();
                    }
                    // Progress counts source bytes, so the total matches the countSize total taken
                    // before migration.
                    mBytesMigrated += f.length();
                } catch (IOException e) {
                    logger.error("Failed to copy asset file: " + f.getAbsolutePath(), e);
                    mThrowable = e;
                    return false;
                }
                dispatchProgressUpdate();
            }
        }
        return true;
    }

    protected void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Deletes a file or folder, recursively
     * @param fileOrDirectory file or folder to delete
     */
    protected void recursiveDelete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                recursiveDelete(child);

            fileOrDirectory.delete();
    }


    /**
     * Returns with File object corresponding to old AIR storage folder.
     * Note that the returned folder may not exist.
     */
    protected File getAIRStorageDirectory() {
        String pckg = mContext.getPackageName();
        // A package named "air.x.y" is stripped to "x.y", so the folder resolves to <data
        // dir>/x.y/Local Store/.
        if(pckg.indexOf("air.") == 0) {
            pckg = pckg.substring(4);
        }
        String relPath = mContext.getFilesDir().getParentFile().getAbsolutePath() + "/" + pckg +"/Local Store/";
        logger.debug("path is : "+ relPath);
        File storageDir = new File(relPath);
        return storageDir;
    }

    protected void dispatchProgressUpdate() {
        // For example, 3,000,000 of 10,000,000 bytes gives 30. With a zero total the division
        // gives NaN, which casts to 0, so nothing is sent.
        int newProgress = (int) (((double)mBytesMigrated / (double)mTotalBytes) * 100.0);
        // Updates are posted only after a rise of at least 2 points, which keeps main-thread posts
        // to about 50 per run.
        if((newProgress - mActualProgress) >= MIN_PROGRESS_CHANGE ) {
            logger.debug("Dispatching progress, old progress: "+mActualProgress+", new progress: "+newProgress +
            "bytes migrated: "+ mBytesMigrated + " / "+ mTotalBytes);
            mActualProgress = newProgress;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        // Reads the field when the post runs, so the listener may see a later
                        // value than the one that triggered the post.
                        mListener.onProgress(mActualProgress);
                    }
                }
            });
        }
    }

    /**
     * Counts size of file or folder, recursive.
     * @param fileOrFolder file or folder to measure
     * @return size in bytes
     */
    protected long countSize(File fileOrFolder) {
        long size = 0;
        if(fileOrFolder.isDirectory()) {
            for (File f : fileOrFolder.listFiles()) {
                size += countSize(f);
            }
        } else {
            size = fileOrFolder.length();
        }
        return size;
    }


    /**********************
     * Interface
     ********************/
    public interface MigrationListener {
        public void onComplete();
        public void onProgress(int percentage);
        public void onError(Throwable t);
    }

}
