package com.bravedex.utils;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a zip archive into a destination folder on a background thread,
 * reporting progress and completion on the main thread.
 */
public class Unarchiver {

	// -----------------------------------------------------------------------------------------------------------------------------------------
	//                                                                      VARIABLES
	// -----------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Logger for this class
	 */
	private static final Logger logger = LoggerFactory.getLogger(Unarchiver.class);
	
	// request variables
	private String zipFilePath;
	private String outputDestinationPath;
	private CompletionHandler completionHandler;
	private ProgressHandler progressHandler;
	private Thread thread;
	private Throwable error;
	/**
	 * Both Handlers bind to the looper of the thread that constructs the Unarchiver, so it must be
	 * built on the main thread for callbacks to arrive there.
	 */
	final Handler mainThreadHandler = new Handler();
	final Runnable mainThreadCompletionHandlerRunnable = new Runnable() {
		public void run() {
			onRequestCompleted();
		}
	};

	// progress variable
	private float progress;
	protected synchronized float getProgress() {
		return progress;
	}
	protected synchronized void setProgress(float progress) {
		this.progress = progress;
	}
	final Handler mainThreadProgressHandler = new Handler();
	final Runnable mainThreadProgressHandlerRunnable = new Runnable() {
		public void run() {
			onProgressUpdate();
		}
	};

	// -----------------------------------------------------------------------------------------------------------------------------------------
	//                                                                      METHODS
	// -----------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * constructor
	 * @param zipFilePath
	 * @param destinationPath
	 */
	public Unarchiver(String zipFilePath, String destinationPath) {
		this.zipFilePath = zipFilePath;
		this.outputDestinationPath = destinationPath;
		
        File outputDestination = new File(outputDestinationPath);
        if (outputDestination.isDirectory()) {
        	// Passing an empty subpath only recreates the destination itself, and only when it
        	// already is a directory.
        	createSubdirectoryIfNotExist("");
        }
	}
	
	/**
	 * handler callback
	 * @param progressHandler
	 */
	public void setProgressHandler(ProgressHandler progressHandler) {
		this.progressHandler = progressHandler;
	}

	/**
	 * next step - unzipping the archive with a handler
	 * @param completionHandler
	 */
	public void unarchiveWithCompletionHandler(final CompletionHandler completionHandler) {
		this.completionHandler = completionHandler;
		// Resets progress and error so a reused instance starts its reporting from zero; this write
		// is not synchronized, unlike setProgress.
		progress = 0;
		error = null;
		thread = new Thread() {
			@Override
			public void run() {
				unarchive();
				// Completion is always posted after unarchive returns, on success or failure, so
				// onRequestCompleted runs on the thread that built this object.
				mainThreadHandler.post(mainThreadCompletionHandlerRunnable);
			}
		};
		thread.start();
	}
	
	/**
	 * Extracts every entry of the archive into the destination folder
	 */
	private void unarchive() {
		byte[] buf = new byte[1024];
		ZipFile zipFile;
		File destinationFolder = new File(outputDestinationPath);
		if(!destinationFolder.exists()) {
			destinationFolder.mkdirs();
		}
		try {
			zipFile = new ZipFile(zipFilePath);
			int numItems = 0;
			ZipEntry zipEntry;
			String zipEntryName;
			logger.debug("Number of elements in zip: " + zipFile.size());
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				try {
					zipEntry = (ZipEntry) entries.nextElement();
					// The entry name is appended directly, so the destination path must end with a
					// separator; "/sdcard/out" plus "a.txt" gives "/sdcard/outa.txt".
					zipEntryName = outputDestinationPath + zipEntry.getName();
					logger.debug("extract " + zipEntryName);
					// entries pointing outside the destination are skipped
					if (!isSafeEntryName(zipEntry.getName())) {
						// This exception is caught by the per-entry handler below, so the entry is
						// skipped without ending the loop, and error is set.
						throw new IOException("Entry outside destination: " + zipEntry.getName());
					}
					if (zipEntry.isDirectory()) {
						// Assume directories are stored parents first then children.
						File directory = new File(zipEntryName);
						try {
							directory.mkdirs();
							numItems++;
						} catch (Exception e) {
						}
					} else {
						// create missing directories
						File extractedFile = new File(zipEntryName);
						File extractedFileDir = extractedFile.getParentFile();
						if (extractedFileDir != null) {
							if(!extractedFileDir.exists()) {
								extractedFileDir.mkdirs();
							}
						}

						// extract file
						try (FileOutputStream fos = new FileOutputStream(zipEntryName);
								InputStream is = zipFile.getInputStream(zipEntry)) {
							int n;
							while ((n = is.read(buf)) != -1) {
								fos.write(buf, 0, n);
							}
						}
						numItems++;
					}
				} catch (Exception e) {
					// the other entries are still extracted, and the caller gets the failure
					error = e;
				}
				// check for processing progress
				float currentProgress = (float)numItems / zipFile.size();
				// Posts only when progress moved by more than 0.02, so with 100 entries at most
				// about one update per three entries reaches the main thread.
				if (Math.abs(currentProgress - progress) > 0.02) {
					progress = currentProgress;
					mainThreadHandler.post(mainThreadProgressHandlerRunnable);
				}
			}
			zipFile.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Failures to open, read or close the archive itself land here; per-entry failures
			// are kept in error by the loop.
			error = e;
		}
	}

	/**
	 * Tells whether an entry name stays inside the destination folder
	 * @param name
	 * @return false if the name contains a parent directory segment
	 */
	private static boolean isSafeEntryName(String name) {
		// Splits on both '/' and '\' so parent segments are caught in either separator style.
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * completion api call
	 */
	protected void onRequestCompleted() {
    	if (completionHandler != null) {
    		if (error != null) {
    			completionHandler.onError(error);
    		} else {
    			// Success always passes null as the result.
    			completionHandler.onSuccess(null);
    		}
    	}
	}

	/**
	 * progress handler api call
	 */
	protected void onProgressUpdate() {
    	if (progressHandler != null) {
    		progressHandler.onProgressUpdate(getProgress());
    	}		
	}

	/**
	 * create a subfolder for this instance
	 * @param pathWithinArchive
	 */
	private void createSubdirectoryIfNotExist(String pathWithinArchive) {
		// Same concatenation rule as extraction: the destination must end with a separator for the
		// subpath to land inside it.
		File pathCreateDirectory = new File(outputDestinationPath + pathWithinArchive);
		if (!pathCreateDirectory.isDirectory()) {
			pathCreateDirectory.mkdirs();
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------------
	//                                                                      CALLBACK INTERFACES
	// -----------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * callback for unarchive complete
	 */
	public interface CompletionHandler {
		void onError(Throwable e);
		void onSuccess(Object result);
	}
	
	/**
	 * callback for progress large files
	 */
	public interface ProgressHandler {
		void onProgressUpdate(float progress);
	}
	
}
