/*
 * Backs the page's file screens. It lists a folder as DBFile rows whose type and icon come from
 * the file suffix, and extracts 7z and rar archives, reporting each written file to a callback and
 * ending with "100". It also starts the system installer for an apk through FileProvider and
 * copies single files. The methods share no state; each works only on the paths and files it is
 * given.
 */
package com.dordera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dordera.model.DBFile;
import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 文件列表、解压(7z/rar)、安装apk、拷贝文件
 */
public class _7ZService {

    /**
     * Called once per extracted file, then once more with "100"; an InterruptedException thrown
     * from it escapes the extract method and skips the final "100".
     */
    public interface Callback {
        void call(String fileName) throws InterruptedException;
    }

    /**
     * 文件类型(即后缀), icon文本信息
     */
    private static final String[][] TYPES = {{"zip", "ZIP"}, {"7z", "z"}, {"rar", "RAR"}, {"exe", "exe"}, {"apk", "apk"}};

    /**
     * 获取文件夹下的文件及文件夹
     *
     * @param dirPath 文件夹路径
     */
    public static List<DBFile> getAllDataFileName(String dirPath) {
        List<DBFile> fileArry = new ArrayList<DBFile>();
        File[] files = new File(dirPath).listFiles();
        // listFiles answers null when dirPath is not a readable folder, such as a missing path, so
        // the result is then an empty list rather than an error.
        if (files == null) {
            return fileArry;
        }
        for (File childFile : files) {
            if (childFile.getName().startsWith(".")) {  //跳过隐藏文件及文件夹
                continue;
            }
            DBFile fd = new DBFile();
            fd.setName(childFile.getName());
            if (childFile.isDirectory()) {
                fd.setType("directory");
                fd.setIcon("wenjianjia");
            } else {
                // Names that match no row in TYPES keep this default. Matching uses endsWith on
                // the bare suffix with no dot, and the first matching row wins, so "readme"
                // becomes txt with icon "wenben" and "game.zip" becomes zip with icon "ZIP".
                String[] type = {"txt", "wenben"};  //文本文件
                for (String[] t : TYPES) {
                    if (childFile.getName().endsWith(t[0])) {
                        type = t;
                        break;
                    }
                }
                fd.setType(type[0]);
                fd.setIcon(type[1]);
                // rar rows get no size, so their fileSize stays null; every other file gets the
                // text from fileSize, e.g. a 3-byte file gives "小于MB".
                if (!type[0].equals("rar")) {
                    fd.setFileSize(fileSize(childFile.length()));
                }
            }
            fileArry.add(fd);
        }
        return fileArry;
    }

    /**
     * 文件大小文本
     */
    private static String fileSize(long length) {
        // Sizes count length × 0.000001 as megabytes, with 1024 of them to a gigabyte. 5,000,000
        // bytes gives "5.00MB". 2,000,000,000 bytes gives 2000, which is above 1024, so "1.95GB".
        // Anything under 1000 bytes falls below 0.001 and gives "小于MB".
        if (length * 0.000001 > 1024) {
            return String.format("%.2f", length * 0.000001 / 1024) + "GB";
        } else if (length * 0.000001 < 0.001) {
            return "小于MB";
        }
        return String.format("%.2f", length * 0.000001) + "MB";
    }

    /**
     * 解压7z,filter 不为空时只解压名称包含它的文件
     */
    public static void unCompress(File archive, String password, File destDir, String filter, Callback cb) throws IOException, InterruptedException {
        // The password is set only when it is non-empty, so null and "" both open the archive
        // without one.
        SevenZFile.Builder builder = SevenZFile.builder().setFile(archive);
        if (password != null && !password.isEmpty()) {
            builder.setPassword(password);
        }
        try (SevenZFile sevenZFile = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                // filter is a plain substring test on the entry's full path, so ".apk" keeps
                // "data/game.apk" and skips "data/readme.txt". Skipped entries are neither written
                // nor reported, and with a non-empty filter, directory entries that miss it are
                // not created either.
                if (filter != null && !filter.isEmpty() && !entry.getName().contains(filter)) {
                    continue;
                }
                // Entry names are resolved under destDir as given, keeping the archive's folder
                // layout.
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Parent folders are made here because their directory entries may have been
                // filtered out or be absent from the archive.
                outFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    // SevenZFile.read reads only the current entry and answers -1 at its end, so
                    // this loop copies exactly one entry's bytes in 8 KiB chunks.
                    while ((len = sevenZFile.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                // Reported only after the output stream is closed, so the named file is complete
                // on disk when the callback runs.
                cb.call(entry.getName());
            }
        }
        cb.call("100");
    }

    /**
     * 解压rar到指定文件夹
     */
    public static void unRar(File rar, String destDir, String password, Callback cb) throws InterruptedException {
        try {
            new File(destDir).mkdirs();
            // Junrar.extract answers the files it wrote, but only their base names reach the
            // callback, so "sub/b.txt" is reported as "b.txt".
            for (File file : Junrar.extract(rar, new File(destDir), password)) {
                cb.call(file.getName());
            }
        } catch (IOException | RarException e) {
            // IO and archive errors are printed and not rethrown, so "100" follows a failed
            // extraction as well.
            e.printStackTrace();
        }
        cb.call("100");
    }

    /**
     * 安装apk
     */
    public static void installApk(Context context, File apkFile) {
        // The authority is the package name plus ".fileprovider", e.g. "com.dordera.fileprovider".
        // apkFile must lie in a path that provider is configured for, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets the
        // installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 拷贝文件,目标文件夹不存在时创建
     */
    public static void copyFile(String srcPath, String desPath) throws IOException {
        File desFile = new File(desPath);
        // Missing parent folders are created first; REPLACE_EXISTING overwrites a file already at
        // desPath instead of failing.
        desFile.getParentFile().mkdirs();
        Files.copy(new File(srcPath).toPath(), desFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
