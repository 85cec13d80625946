/*
 * Extracts every entry of a zip into a folder with zip4j, using the password only when the archive
 * is encrypted. It reports each extracted file's in-archive name to the callback, then sends a
 * final "100".
 */
package com.dordera;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

/**
 * @Description 解压zip(有密码时使用密码)
 */
public class ZipUtil {

    public interface Callback {
        void call(String fileName) throws InterruptedException;
    }

    public static void unzip(File zip, String destDir, String password, Callback cb) throws IOException, InterruptedException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (zipFile.isEncrypted()) {
                // password is read only for encrypted archives, so it may be null for plain ones;
                // a wrong password makes extraction throw, which ends the call before "100" is
                // sent.
                zipFile.setPassword(password.toCharArray());
            }
            for (FileHeader header : zipFile.getFileHeaders()) {
                zipFile.extractFile(header, destDir);
                if (!header.isDirectory()) {
                    cb.call(header.getFileName());
                }
            }
        }
        // Sent after the try block has closed the zip, so "100" marks the end of all extraction;
        // an exception from any entry or from the callback skips it.
        cb.call("100");
    }
}
