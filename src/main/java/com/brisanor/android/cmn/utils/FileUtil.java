package com.brisanor.android.cmn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * help utility class which deals with files.
 *
 */
public class FileUtil {

    /**
     * create InputStream from the specific file path.
     * @param filePath to create from it after decorating with {@code File}
     * @return input stream of wrapping a file. help function to read bytes or something else.
     */
    static public InputStream getInputStream(String filePath) {
        // Returns null when the file cannot be opened; the caller must check and close the stream.
        InputStream is = null;
        try {
            File file = new File(filePath);
            is = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }
}
