/*
 * Exposes file, archive, install and messaging operations to the page in a WebView through
 * @JavascriptInterface methods. Most methods that take a path treat it as relative to the external
 * storage root and silently refuse it when its canonical form falls outside that root. Results go
 * back to the page either as return values (strings, booleans, Gson JSON) or as calls to named
 * JavaScript functions through loadUrl on the UI thread, with file names escaped first. Long work
 * such as extraction runs on new threads. On newer Android versions, folders under Android/data
 * are read through the Storage Access Framework: startFor asks the user to grant a folder tree,
 * and then getDirAndFile and copyTo567 read that tree with DocumentFile.
 */
package com.dordera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.dordera.config.DuobConfig;
import com.dordera.model.DBFile;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * @Description 网页与APP交互接口,在JSCallBack.java中写方法
 */
public class JSCallBack {

    /**
     * Used both to reach the UI thread with runOnUiThread and to launch intents.
     * JavascriptInterface methods run on a WebView background thread, so every loadUrl in this
     * class goes through this activity.
     */
    private AppCompatActivity mContext = null;
    /**
     * The page that calls into this object and also receives the javascript: callbacks built
     * below.
     */
    private WebView mWebView = null;
    /**
     * Supplies the API and host URLs and the MQService used by SendMessage.
     */
    private DuobConfig mApp = null;

    private String ApiUrl = "https://api.sample-host.example/interface";

    /**
     * Returned unchanged by getVersion.
     */
    private String apkVersion="1.6";

    public JSCallBack(AppCompatActivity context, WebView appView,DuobConfig dApp) {
        mContext = context;
        mWebView = appView;
        mApp=dApp;
    }

    /**
     * 转义后放入 js 单引号字符串
     */
    private static String escapeJs(String value) {
        // Null passes through, so a caller that concatenates the result puts the text null into
        // the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the escapes added afterwards are not escaped
        // again. For example, it's becomes it\'s and a newline becomes the two characters \n,
        // which keeps the value inside one single-quoted JS literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 判断路径是否位于外部存储目录内
     */
    private static boolean isInsideExternalStorage(String path) {
        try {
            // Canonical paths resolve .. segments and symbolic links, so a request such as
            // /../../data ends up outside the root and is refused.
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator stops a sibling from passing as a child. With root /a/0, the
            // target /a/0x fails while /a/0/x passes.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as outside the root.
            return false;
        }
    }

    /**
     * 获取文件夹对象
     *
     * @param file
     * @return
     */
    private List<DBFile> getFiles(DocumentFile file) {
        // Lists one level of a SAF directory as DBFile entries, each carrying the fixed from value
        // set below. A non-directory yields an empty list, and children whose names start with a
        // dot are skipped.
        Log.d("文件:", file.getName());
        List<DBFile> fileArry = new ArrayList<DBFile>();
        if (file.isDirectory()) {
            for (DocumentFile childFile : file.listFiles()) {
                Log.d("子文件", childFile.getName());
                System.out.println("文     件：" + childFile.getName());
                //构造file对象
                DBFile fd = new DBFile();
                fd.setFrom("qq");
                if (childFile.isDirectory()) { //文件夹

                    if (childFile.getName().startsWith(".")) {  //跳过隐藏文件夹
                        continue;
                    }
                    fd.setName(childFile.getName());    //文件名称
                    fd.setType("directory");    //文件类型
                    fd.setIcon("wenjianjia");    //icon文本信息

                } else {//如果是文件

                    if (childFile.getName().startsWith(".")) {  //跳过隐藏文件
                        continue;
                    } else if (childFile.getName().endsWith("zip")) {
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("zip");    //文件类型
                        fd.setIcon("ZIP");    //icon文本信息
                        //文件大小
                        if (childFile.length() * 0.000001 > 1024) {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001 / 1024) + "GB");
                        } else if (childFile.length() * 0.000001 < 0.001) {
                            fd.setFileSize("小于MB");
                        } else {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001) + "MB");
                        }
                    } else if (childFile.getName().endsWith("7z")) {
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("7z");    //文件类型
                        fd.setIcon("z");    //icon文本信息
                        //文件大小
                        if (childFile.length() * 0.000001 > 1024) {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001 / 1024) + "GB");
                        } else if (childFile.length() * 0.000001 < 0.001) {
                            fd.setFileSize("小于MB");
                        } else {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001) + "MB");
                        }
                    } else if (childFile.getName().endsWith("rar")) {
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("rar");    //文件类型
                        fd.setIcon("RAR");    //icon文本信息
                    } else if (childFile.getName().endsWith("exe")) {
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("exe");    //文件类型
                        fd.setIcon("exe");    //icon文本信息
                        //文件大小
                        if (childFile.length() * 0.000001 > 1024) {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001 / 1024) + "GB");
                        } else if (childFile.length() * 0.000001 < 0.001) {
                            fd.setFileSize("小于MB");
                        } else {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001) + "MB");
                        }
                    } else if (childFile.getName().endsWith("apk")) {
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("apk");    //文件类型
                        fd.setIcon("apk");    //icon文本信息
                        //文件大小
                        if (childFile.length() * 0.000001 > 1024) {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001 / 1024) + "GB");
                        } else if (childFile.length() * 0.000001 < 0.001) {
                            fd.setFileSize("小于MB");
                        } else {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001) + "MB");
                        }
                    } else {//文本文件
                        fd.setName(childFile.getName());    //文件名称
                        fd.setType("txt");    //文件类型
                        fd.setIcon("wenben");    //icon文本信息
                        //文件大小
                        if (childFile.length() * 0.000001 > 1024) {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001 / 1024) + "GB");
                        } else if (childFile.length() * 0.000001 < 0.001) {
                            fd.setFileSize("小于MB");
                        } else {
                            fd.setFileSize(String.format("%.2f", childFile.length() * 0.000001) + "MB");
                        }
                    }
                }
                // Only non-hidden children reach this point, each with its name, type and icon
                // filled in.
                fileArry.add(fd);
            }
        }
        return fileArry;
    }

    /**
     * 获取文件对象
     *
     * @param file
     * @param filename
     * @return
     */
    private DocumentFile getFile(DocumentFile file, String filename) {
        // Returns the first direct child whose name equals filename, ignoring case and any spaces
        // around filename. Returns null when nothing matches or when file is not a directory.
        Log.d("文件:", file.getName());
        if (file.isDirectory()) {
            for (DocumentFile childFile : file.listFiles()) {
                Log.d("子文件", childFile.getName());
                if (childFile.getName().equalsIgnoreCase(filename.trim())) {
                    return childFile;
                }
            }
        }
        return null;
    }


    /**
     * 递归删除文件夹
     *
     * @param delFile
     */
    private static void deleteDirWithFile(File delFile) {
        // Only directories are handled. Null, a missing path or a plain file passed here is left
        // untouched.
        if (delFile != null && delFile.exists()) {
            if (delFile.isDirectory()) {
                File[] tempFiles = delFile.listFiles();
                // listFiles gives null when the directory cannot be read, and the whole delete is
                // then abandoned.
                if (tempFiles == null) {
                    return;
                }
                for (File tempFile : tempFiles) {
                    if (tempFile.isFile()) {
                        tempFile.delete();
                    } else if (tempFile.isDirectory()) {
                        deleteDirWithFile(tempFile);// 递规的方式删除文件夹
                    }
                }
                // Any directory named 567游戏, compared ignoring case, is emptied but kept. This is
                // how clearCache empties that folder without removing it.
                if (!delFile.getName().equalsIgnoreCase("567游戏"))
                    delFile.delete();// 删除目录本身
            }
        }
    }


    /**
     * 文件转换 DocumentFIle转File
     *
     * @param context
     * @param doc              源文件
     * @param newPathPrefix    新文件输出地址
     * @return
     */
    public static Boolean
    documentFileToFile(Context context, DocumentFile doc, String newPathPrefix) {
        // Streams the document's bytes through the content resolver into
        // newPathPrefix/displayName, overwriting any file with that name. Any exception, including
        // a null input stream, prints its trace and yields false.
        String displayName = doc.getName();
        Uri photoUri = doc.getUri();
        //创建输出文件
        File f = new File(newPathPrefix, displayName);
        try (InputStream is = context.getContentResolver()
                    .openInputStream(photoUri);
             OutputStream fos = new FileOutputStream(f)) {//输出文件的流
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 文件夹授权
     *
     * @param strPath 传递的路径
     * @param context context
     * @param REQUESTCODE 请求码
     */
    public static void startFor(String strPath, Activity context, int REQUESTCODE) {
        // Converts the path with fileUriUtils.changeToUri. The parsed result is used only as the
        // picker's starting location.
        strPath = fileUriUtils.changeToUri(strPath);
        Uri uri = Uri.parse(strPath);
        Intent intent;
        // ACTION_OPEN_DOCUMENT_TREE shows the system folder picker. The chosen tree comes back to
        // the activity's onActivityResult under REQUESTCODE.
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        context.startActivityForResult(intent, REQUESTCODE);
    }

    /**
     * Opens the same picker as startFor, but always starts at the primary volume's Android/data
     * tree, whose percent-encoded document id is fixed in the URI below.
     */
    public static void startForRoot(Activity context, int REQUESTCODE) {
        Intent intent;

        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");

        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);

        //构建intent

        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // setFlags replaces any existing flags instead of adding to them as startFor does. On a
        // new intent the result is the same.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // Unlike startFor, this puts EXTRA_INITIAL_URI without an API-level check.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
        context.startActivityForResult(intent, REQUESTCODE);
    }


    /**
     * 拷贝整个文件夹到指定路径
     *
     * @param sourcePath
     * @param targetPath
     * @return
     */
    @JavascriptInterface
    public boolean copyFolder(String sourcePath, String targetPath) {
        // 打开源文件夹
        try {
            // Both arguments are relative to the external storage root, so /Download/a becomes
            // <root>/Download/a. Recursive calls keep passing relative paths.
            String _sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
            String _targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + targetPath;
            // If either path escapes the root, the copy fails before anything is created.
            if (!isInsideExternalStorage(_sourcePath) || !isInsideExternalStorage(_targetPath)) {
                return false;
            }
            File su = new File(_sourcePath);
            File tu = new File(_targetPath);
            //如果不存在对应的文件路径就自动创建
            if (!tu.exists()) {
                if (!tu.mkdirs()) { //这会创建这个文件夹中所有不存在的文件夹
                    return false;
                }
            }
            // list() gives null when the source is missing or is not a directory. The resulting
            // exception lands in the catch, which still sends 100 and returns false.
            for (String file : su.list()) {
                File sourceFile;
                // Avoids a doubled separator when the caller's source path already ends in one.
                if (_sourcePath.endsWith(File.separator)) {
                    sourceFile = new File(_sourcePath + file);
                } else {
                    sourceFile = new File(_sourcePath + File.separator + file);
                }
                // Subfolders recurse with both relative paths extended by the folder name. Each
                // nested call sends its own 100 when it ends, so the page sees 100 once per copied
                // folder.
                if (sourceFile.isDirectory()) {
                    // 如果是目录，则递归复制整个目录
                    copyFolder(sourcePath + "/" + file, targetPath + "/" + file);
                    // 跳过当前文件
                    continue;
                }
                // Copied into a final local so that the UI-thread Runnable can capture it.
                final String tempName = sourceFile.getName();

                // The page is told each file name just before that file is copied.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:copyDirTo567CallBack('"+escapeJs(tempName)+"')");
                    }
                });

                // 如果是文件，则复制文件内容
                try (FileInputStream fis = new FileInputStream(sourceFile);
                     FileOutputStream fos = new FileOutputStream(_targetPath + "/" + sourceFile.getName())) {
                    // Copies in 1 KB chunks to the same name in the target folder, overwriting any
                    // existing file. Try-with-resources closes both streams even when a read or
                    // write fails.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                }
            }

            // 100 marks the end of this folder level.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:copyDirTo567CallBack('100')");
                }
            });
            return true;
        } catch (Exception ex) {
            // The error path sends the same 100 as success, so the page can tell them apart only
            // by the return value.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:copyDirTo567CallBack('100')");
                }
            });
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * 删除文件夹
     *
     * @param sourcePath 文件夹路径
     */
    @JavascriptInterface
    public void delFolder(String sourcePath) {
        // The path is relative to the root. A path outside the root is ignored, and
        // deleteDirWithFile ignores anything that is not a directory.
        String _sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
        if (!isInsideExternalStorage(_sourcePath)) {
            return;
        }
        File su = new File(_sourcePath);
        deleteDirWithFile(su);
    }

    /**
     * 清空浏览器缓存
     */
    @JavascriptInterface
    public void clearWebCache() {
        // Passing true also deletes the disk cache, not only the in-memory cache.
        mWebView.clearCache(true);
    }

    /**
     * 获取安卓版本
     *
     * @param sourcePath
     * @return
     */
    @JavascriptInterface
    public String getAndroid(String sourcePath) {
        // Up to API 29 this answers 1 and opens nothing. Later versions start the folder picker at
        // the given relative path with request code 811 and answer 2 at once, before the user has
        // chosen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return "1";
        }
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;

        startFor(strPath, mContext, 811);
        return "2";
    }

    @JavascriptInterface
    public void gotoQQ(String sourcePath) {
        // Up to API 29 the page is told through goQQCall(2) and no picker opens. Later versions
        // open the picker with request code 811, as getAndroid does.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:goQQCall(2)");
                }
            });

            return;
        }

        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
        startFor(strPath, mContext, 811);
    }

    /**
     * 获取文件及文件夹
     *
     * @param sourcePath 文件夹路径
     * @return 文件夹jsonString
     */
    @JavascriptInterface
    public String getDirAndFile(final String sourcePath) {
        // Has three modes. root lists the storage root through _7ZService, QQ reads a fixed folder
        // under Android/data through SAF, and any other value is a root-relative path. The mode
        // words are compared ignoring case, and a path outside the root leaves the list empty, so
        // the page gets [].
        List<DBFile> lstFile = new ArrayList<DBFile>();
        if (sourcePath.equalsIgnoreCase("root")) {
            lstFile = _7ZService.getAllDataFileName(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else if (sourcePath.equalsIgnoreCase("QQ")) {
            String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";

            // This folder is read through the Storage Access Framework. The string from
            // changeToTreeUri is parsed as a tree URI for DocumentFile.fromTreeUri.
            strPath = fileUriUtils.changeToTreeUri(strPath);


            Uri uri = Uri.parse(strPath);
            DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, uri);
            lstFile = getFiles(documentFile);
        } else {

            String listPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
            if (isInsideExternalStorage(listPath)) {
                lstFile = _7ZService.getAllDataFileName(listPath);
            }
        }
        //对集合排序

        Comparator<Object> com = Collator.getInstance(Locale.CHINA);
        //升序
        Collections.sort(lstFile, (DBFile o1, DBFile o2) -> com.compare(o1.getName(), o2.getName()));


        // Serialises the list, already sorted by a Locale.CHINA Collator rather than raw code
        // points, as a JSON array. An empty list becomes [].
        Gson gson = new Gson();
        String JsonString = gson.toJson(lstFile);
        return JsonString;
    }

    @JavascriptInterface
    public String getApiUrl() {
        return mApp.getApiUrl();
    }
    @JavascriptInterface
    public String getHostUrl() {
        return mApp.getHostUrl();
    }

    @JavascriptInterface
    public void goUpdate(String url) {

        // ACTION_VIEW hands the page-supplied URI to whichever app the system resolves for it.
        Uri start = Uri.parse(url);

        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.setData(start);
        mContext.startActivity(it);
    }

    @JavascriptInterface
    public String getVersion() {

        return apkVersion;
    }

    /**
     * un7zip
     *
     * @param sourcePath
     * @param filename
     * @param password
     */
    @JavascriptInterface
    public void un7Zip(String sourcePath, final String filename, final String password, final String filter) throws IOException {
        // The archive is basePath/filename and is extracted beside it into basePath. Both the
        // folder and the archive path must stay inside the root.
        final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
        if (!isInsideExternalStorage(basePath) || !isInsideExternalStorage(basePath + "/" + filename)) {
            return;
        }
        // Extraction runs on its own thread so the bridge call returns at once. Progress comes
        // back through un7zCall.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The format is picked by how the name ends, checking zip, then rar, then 7z.
                    // Any other name does nothing.
                    if (filename.endsWith("zip")) {
                        try {
                            // ZipUtil reports each extracted entry name, which is escaped and
                            // passed to un7zCall. Any failure sends -1.
                            ZipUtil.unzip(new File(basePath + "/" + filename), basePath + "/", password, new ZipUtil.Callback() {
                                @Override
                                public void call(String fileName) throws InterruptedException {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            System.out.println(fileName);
                                            mWebView.loadUrl("javascript:un7zCall('" + escapeJs(fileName) + "')");
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:un7zCall('-1')");
                                }
                            });
                        }
                    } else if (filename.endsWith("rar")) {
                        try {
                            // RarUtil reports no per-file progress, so the page only hears 100 on
                            // success or -1 on failure.
                            RarUtil.unrar(basePath + "/" + filename, basePath + "/");
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:un7zCall('100')");
                                }
                            });
                        } catch (Exception e) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:un7zCall('-1')");
                                }
                            });
                        }
                    } else if (filename.endsWith("7z")) {
                        // _7ZService gets the password and filter and calls back once per
                        // extracted file, as the zip branch does. Its IOException or
                        // InterruptedException reaches the outer catch and is only printed, so the
                        // page receives no -1 for this format.
                        _7ZService.unCompress(new File(basePath + "/" + filename), password, new File(basePath + "/"), filter, new _7ZService.Callback() {
                            @Override
                            public void call(String fileName) throws InterruptedException {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println(fileName);
                                        mWebView.loadUrl("javascript:un7zCall('" + escapeJs(fileName) + "')");
                                    }
                                });

                            }
                        });
                    }


                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 安装apk
     *
     * @param sourcePath
     * @param filename
     */
    @JavascriptInterface
    public void installApk(String sourcePath, final String filename) throws IOException {

        // The path is root + sourcePath + / + filename. The containment check runs on that path,
        // and _7ZService.installApk does the install.
        String apkfilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath + "/" + filename;
        final File apkFile = new File(apkfilePath);
        if (!isInsideExternalStorage(apkFile.getPath())) {
            return;
        }
        _7ZService.installApk(mContext, apkFile);
    }

    /**
     * 拷贝文件到567游戏文件夹
     *
     * @param sourcePath
     * @param filename
     */
    @JavascriptInterface
    public void copyTo567(String sourcePath, final String filename) throws IOException {
        // Up to API 29, and later for paths that do not name the package tested below, the file is
        // copied directly into the 567游戏 folder under the same name.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            String srcPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath + "/" + filename;
            String desPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏/" + filename;
            if (!isInsideExternalStorage(srcPath) || !isInsideExternalStorage(desPath)) {
                return;
            }
            _7ZService.copyFile(srcPath, desPath);
        } else {
            String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath;
            // Paths naming that package go through SAF instead. The tree must already be granted
            // through startFor, the child is found by getFile, and documentFileToFile writes it
            // into 567游戏. A missing child ends the call quietly.
            if (strPath.indexOf("com.tencent.mobileqq") > -1) {
                strPath = fileUriUtils.changeToTreeUri(strPath);

                Uri uri = Uri.parse(strPath);
                DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, uri);

                //子文件处理
                DocumentFile file = getFile(documentFile, filename);
                if (file == null) {
                    return;
                }
                documentFileToFile(mContext, file, Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏");
            } else {
                String srcPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath + "/" + filename;
                String desPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏/" + filename;
                if (!isInsideExternalStorage(srcPath) || !isInsideExternalStorage(desPath)) {
                    return;
                }
                _7ZService.copyFile(srcPath, desPath);
            }
        }


    }

    /**
     * 安装集狸
     *
     * @param downUrl
     */
    @JavascriptInterface
    public void installJili(String downUrl) throws IOException {
        try {
            // FileDownloader fetches downUrl only over Wi-Fi into the fixed path 567游戏/jili.apk
            // and reports through the listener callbacks below.
            FileDownloader.getImpl().create(downUrl)
                    .setWifiRequired(true)
                    .setPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏/jili.apk")
                    .setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            // Computes a whole percent from bytes so far. For example, 512 of 2048
                            // gives (512/2048)*100 = 25; the cast truncates, so 2047 of 2048
                            // reports 99.
                            int per = (int) (((double) soFarBytes / totalBytes) * 100);
                            System.out.println(per);

                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:installJiliStatus('" + per + "')");
                                }
                            });

                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            //下载完成，开始安装
                            String apkfilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏/jili.apk";

                            // Installation starts once the download completes, and then the page
                            // receives 99 through installJiliStatus.
                            final File apkFile = new File(apkfilePath);
                            _7ZService.installApk(mContext, apkFile);
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:installJiliStatus('" + 99 + "')");
                                }
                            });
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            // Download errors are only printed, so the page gets no status for a
                            // failed download.
                            System.out.println(e.toString());
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {

                        }

                        @Override
                        protected void blockComplete(BaseDownloadTask task) {
                            System.out.println("blockComplete");
                        }


                    })
                    .start();
        } catch (Exception e) {
            // Exceptions from building or starting the task are printed and not rethrown.
            System.out.println(e.toString());
        }

    }

    /**
     * 删除文件
     *
     * @param sourcePath
     * @param filename
     */
    @JavascriptInterface
    public void deleteFile(String sourcePath, final String filename) throws IOException {
        // The full path is URL-decoded before the check, so %20 and + both become spaces and the
        // checked path is exactly the one deleted.
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sourcePath + "/" + filename;
        strPath = URLDecoder.decode(strPath, "UTF-8");
        if (!isInsideExternalStorage(strPath)) {
            return;
        }
        File file = new File(strPath);
        if (file.exists()) {
            // File.delete removes files and empty folders only; a non-empty folder stays.
            file.delete();
        }
    }


    /**
     * 清理缓存
     */

    @JavascriptInterface
    public void clearCache() throws IOException {

        // deleteDirWithFile keeps the 567游戏 folder itself, so this empties the folder and leaves
        // it in place.
        deleteDirWithFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/567游戏"));
    }


    /**
     * 重命名
     *
     * @param fromPath
     * @param toPath
     */
    @JavascriptInterface
    public void renameFile(String fromPath, String toPath) throws IOException {

        // Both paths are root-relative and are checked after prefixing. renameTo can move the file
        // to another folder as well as rename it.
        fromPath = Environment.getExternalStorageDirectory().getAbsolutePath() + fromPath;
        toPath = Environment.getExternalStorageDirectory().getAbsolutePath() + toPath;
        if (!isInsideExternalStorage(fromPath) || !isInsideExternalStorage(toPath)) {
            return;
        }
        //要重命名的文件
        File SourceFile = new File(fromPath);
        //目标命名文件
        File destFile = new File(toPath);
        SourceFile.renameTo(destFile);
    }

    /**
     * 解压rar
     *
     * @param filepath
     * @param dstdir
     * @param password
     */
    @JavascriptInterface
    public void unRar(final String filepath, final String dstdir, final String password) throws IOException {
        // filepath is appended to the root as given, while dstdir gets a / inserted. With root /s,
        // filepath /a.rar and dstdir out give /s/a.rar and /s/out.
        if (!isInsideExternalStorage(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath)
                || !isInsideExternalStorage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dstdir)) {
            return;
        }

        // Extraction runs on its own thread and reports each file name through unRarCall. Only
        // InterruptedException is caught here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _7ZService.unRar(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath), Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dstdir, password, new _7ZService.Callback() {
                        @Override
                        public void call(String fileName) throws InterruptedException {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println(fileName);
                                    mWebView.loadUrl("javascript:unRarCall('" + escapeJs(fileName) + "')");
                                }
                            });

                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 回调测试方法
     */
    @JavascriptInterface
    public void hasCallBack(String value) {

        // Ignores value and calls the page's $method with the fixed string 22222.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:$method('" + "22222" + "')"); /*调用 js 中的 $method 方法*/
            }
        });
    }

    @JavascriptInterface
    public void SendMessage(String exchange, final String message) {
        // Forwards to MQService.SendMsg, which publishes on a new thread, so this returns before
        // the message is sent.
        mApp.getMqService().SendMsg(exchange, message);
    }

}
