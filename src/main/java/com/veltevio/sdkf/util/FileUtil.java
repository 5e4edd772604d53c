/*
 * File helpers: read a whole file as text in a named charset, and delete a file or a directory
 * tree depth-first.
 */
package com.veltevio.sdkf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtil {

    public static StringBuilder readFile(String path, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        Reader reader = new InputStreamReader(new FileInputStream(path), charset);
        try {
            // Reads up to 4096 chars at a time; read returns -1 only at end of stream.
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
        } finally {
            // Closing the reader also closes the FileInputStream beneath it.
            reader.close();
        }
        return sb;
    }

    /**
     * 删除文件或整个目录
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getAbsolutePath());
            }
        }
        // Children are removed first because File.delete fails on a non-empty directory; its
        // result is ignored, so anything that cannot be removed stays.
        file.delete();
    }
}
