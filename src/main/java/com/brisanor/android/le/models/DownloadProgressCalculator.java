/*
 * Tracks download byte counts, passes on only the progress updates worth acting on, and formats
 * them as a fraction and as a size string such as "1.5 MB / 3 MB". handleProgressUpdate stores a
 * new snapshot and tells the delegate when an update is significant. Both calculate methods read
 * that stored snapshot, so their results change only when the delegate is notified.
 */
package com.brisanor.android.le.models;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadProgressCalculator {

    private long lastUpdateTime = 0;
    private long totalBytesRead;
    private long totalBytesExpectedToRead;
    private List<Long> averageBytesRead = new ArrayList<>();
    public DownloadProgressCalculatorDelegate delegate;

    // Handle progress update
    public void handleProgressUpdate(long bytesRead, long totalBytes, long totalExpectedBytes) {
        long currentTime = System.currentTimeMillis();
        boolean isSignificantlyChangedState = false;

        // An update is significant if the expected total differs from the stored one, if the total
        // read has reached it, or if more than 1000 ms have passed since the last significant
        // update. Example: on the first call, expected 5000 against the stored 0 passes at once. A
        // later call 400 ms on with 2000 of 5000 read does not.
        if (totalBytesExpectedToRead != totalExpectedBytes) {
            isSignificantlyChangedState = true;
        } else {
            if (totalBytes >= totalExpectedBytes) {
                isSignificantlyChangedState = true;
            } else {
                if ((currentTime - lastUpdateTime) > 1000) {
                    isSignificantlyChangedState = true;
                }
            }
        }

        if (isSignificantlyChangedState) {
            totalBytesRead = totalBytes;
            totalBytesExpectedToRead = totalExpectedBytes;

            lastUpdateTime = currentTime;

            if (delegate != null) {
                delegate.downloadStateSignificantlyChanged();
            }
        } else {
            averageBytesRead.add(Long.valueOf(bytesRead));
        }
    }

    // Download progress string
    public String calculateDownloadProgressString() {
        String progress = getSizeStringFromSize(totalBytesRead, false) + " / " + getSizeStringFromSize(totalBytesExpectedToRead, false);
        progress += " " + getAverageSpeedString();

        return progress;
    }

    // Download progress float
    public float calculateDownloadProgress() {
        // Before any significant update the stored total is 0, so this returns 0 instead of
        // dividing by it. Otherwise 2500 of 5000 gives 0.5.
        if (totalBytesExpectedToRead <= 0) {
            return 0;
        }
        return Long.valueOf(totalBytesRead).floatValue() / Long.valueOf(totalBytesExpectedToRead).floatValue();
    }

    private String getSizeStringFromSize(long size, boolean clearType) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Counts whole steps of 1024 to choose the unit. For 1536, log1024 is about 1.06, so the
        // step is 1 (KB), and 1536 / 1024 formats as "1.5".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        String unit = clearType ? "" : " " + units[digitGroups];

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + unit;
    }

    private String getAverageSpeedString() {
        return "";
    }

    // DownloadProgressCalculatorDelegate
    public interface DownloadProgressCalculatorDelegate {
        void downloadStateSignificantlyChanged();
    }

}
