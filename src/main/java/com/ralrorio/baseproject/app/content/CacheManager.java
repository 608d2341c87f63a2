package com.ralrorio.baseproject.app.content;

import com.ralrorio.baseproject.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Downloads http sources into the app's cache. Blocking: call it off the main thread.
 */
public class CacheManager {

    /**
     * Downloads url into fileName; true when the file is new or its content changed, false when it
     * is unchanged or the download failed.
     */
    public static boolean add(String url, String fileName) {
        // The whole body is read into memory before the file is compared.
        try (InputStream in = new URL(url).openStream()) {
            byte[] data = Util.readFile(in);
            File file = new File(fileName);
            // Compares the full bytes, so an unchanged download neither rewrites the file nor
            // makes the caller show it again.
            if (data == null || (file.exists() && Arrays.equals(data, Util.readFile(new FileInputStream(file))))) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
