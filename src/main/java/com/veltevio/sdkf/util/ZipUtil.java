/*
 * Extracts one entry, or every file under a directory prefix, from a zip into a target directory,
 * and reports through the flag of a fresh ZipUtil whether any file was written. Any exception is
 * logged and turns the result to false.
 */
package com.veltevio.sdkf.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    /**
     * Result of one extract call: false until a file has been fully copied.
     */
    public boolean success;

    /**
     * 从zip中解压一项到targetDir下(保留项名中的路径); isDirectory为true时entryName是目录前缀,
     * 解压其下的所有文件(去掉前缀). 至少解压出一个文件才算成功
     */
    public static ZipUtil extract(File zip, String targetDir, String entryName, boolean isDirectory) {
        ZipUtil result = new ZipUtil();
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Directory entries are skipped because folders are made from file paths; a
                    // prefix such as lib/x86/ also matches lib/x86/sub/a.so, which keeps its sub
                    // path.
                    if (entry.isDirectory() || !(isDirectory ? name.startsWith(entryName) : name.equals(entryName))) {
                        continue;
                    }
                    // With prefix lib/x86/ the entry lib/x86/libz.so becomes targetDir/libz.so; in
                    // single-entry mode the full entry name is kept.
                    File out = new File(targetDir, isDirectory ? name.substring(entryName.length()) : name);
                    // Creates any folders the remaining path needs.
                    out.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    OutputStream os = new FileOutputStream(out);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        os.close();
                        in.close();
                    }
                    // Set after each copied file, so one file is enough for success.
                    result.success = true;
                }
            } finally {
                zipFile.close();
            }
        } catch (Exception e) {
            LogUtil.d("ZipUtil", "extract " + entryName + " from " + zip + " failed: " + e);
            // An error partway through resets the flag to false even after earlier files were
            // written; those files stay on disk.
            result.success = false;
        }
        return result;
    }
}
