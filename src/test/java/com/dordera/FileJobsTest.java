/*
 * Covers the bridge's file jobs under external storage. These include folder listings with type,
 * icon and size, listing and copying through the documents provider for the QQ path, folder copy
 * with per-file callbacks, deletes, renames and copies into 567游戏. They also cover starting the
 * installer and the update link, asking for and keeping a folder grant depending on the SDK level,
 * and the web cache and callback check. Results that come back through a page callback are awaited
 * with waitFor; the rest are checked at once.
 */
package com.dordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileJobsTest extends AppTestBase {

    /**
     * A folder under Android/data that the tests reach through the documents provider after
     * registerDocumentsProvider runs.
     */
    private static final String QQ = "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";

    @Test
    public void listsAFolderSortedWithoutHiddenEntries() throws Exception {
        write("/a/b/game.zip", "zip");
        write("/a/b/.hidden", "x");
        write("/a/b/readme", "text");
        write("/a/b/pack.rar", "rar");
        new File(root, "/a/b/dir").mkdirs();
        // Entries come back sorted by name, .hidden is left out, a name with no known suffix is
        // typed txt, and pack.rar carries no fileSize. Each 3- or 4-byte file shows "小于MB".
        assertEquals("[{\"name\":\"dir\",\"type\":\"directory\",\"icon\":\"wenjianjia\"},"
                        + "{\"name\":\"game.zip\",\"type\":\"zip\",\"icon\":\"ZIP\",\"fileSize\":\"小于MB\"},"
                        + "{\"name\":\"pack.rar\",\"type\":\"rar\",\"icon\":\"RAR\"},"
                        + "{\"name\":\"readme\",\"type\":\"txt\",\"icon\":\"wenben\",\"fileSize\":\"小于MB\"}]",
                bridge.getDirAndFile("/a/b"));
        // The word "root" lists the storage root itself, which here holds only folder a.
        assertEquals("[{\"name\":\"a\",\"type\":\"directory\",\"icon\":\"wenjianjia\"}]", bridge.getDirAndFile("root"));
        // A path resolving above the storage root answers "[]".
        assertEquals("[]", bridge.getDirAndFile("/.."));
    }

    @Test
    public void listsQQsFolderThroughTheDocumentsProvider() throws Exception {
        registerDocumentsProvider();
        write(QQ + "/b.apk", "apk");
        write(QQ + "/a.7z", "7z");
        // Files in the QQ folder are read through the documents provider and marked "from":"qq";
        // a.7z matches the 7z row, so its icon is "z".
        assertEquals("[{\"from\":\"qq\",\"name\":\"a.7z\",\"type\":\"7z\",\"icon\":\"z\",\"fileSize\":\"小于MB\"},"
                        + "{\"from\":\"qq\",\"name\":\"b.apk\",\"type\":\"apk\",\"icon\":\"apk\",\"fileSize\":\"小于MB\"}]",
                bridge.getDirAndFile("QQ"));
    }

    @Test
    public void copiesAFolderWithItsSubFolders() throws Exception {
        write("/src/a.txt", "A");
        write("/src/sub/b.txt", "B");
        assertTrue(bridge.copyFolder("/src", "/567游戏/dst"));
        // Four callbacks are expected: both file names and two '100's, with a '100' arriving last.
        waitFor(() -> calls("copyDirTo567CallBack").size() == 4);
        assertEquals("A", read("/567游戏/dst/a.txt"));
        assertEquals("B", read("/567游戏/dst/sub/b.txt"));
        List<String> copied = calls("copyDirTo567CallBack"); // in the order the folder lists its entries
        assertEquals("'100'", copied.get(3));
        Collections.sort(copied);
        assertEquals(Arrays.asList("'100'", "'100'", "'a.txt'", "'b.txt'"), copied);
        // A destination that climbs out with ".." is refused and answers false.
        assertFalse(bridge.copyFolder("/src", "/../dst"));
    }

    @Test
    public void deletesFoldersButKeeps567() throws Exception {
        write("/567游戏/x/y.txt", "y");
        write("/567游戏/z.txt", "z");
        // Only the named folder is removed; its sibling file stays.
        bridge.delFolder("/567游戏/x");
        assertFalse(new File(root, "/567游戏/x").exists());
        assertTrue(new File(root, "/567游戏/z.txt").exists());
        bridge.clearCache();
        // clearCache empties 567游戏 but keeps the folder itself, since list() answers an empty
        // array rather than null.
        assertEquals(0, new File(root, "/567游戏").list().length);
    }

    @Test
    public void deletesAndRenamesFiles() throws Exception {
        write("/d/a b.txt", "a");
        write("/d/c.txt", "c");
        // The name arrives URL-encoded and is decoded before deleting, so "a%20b.txt" removes "a
        // b.txt".
        bridge.deleteFile("/d", "a%20b.txt");
        assertFalse(new File(root, "/d/a b.txt").exists());
        bridge.renameFile("/d/c.txt", "/d/e.txt");
        assertEquals("c", read("/d/e.txt"));
    }

    @Test
    public void copiesFilesTo567FromAFolderAndFromQQ() throws Exception {
        write("/dl/a.zip", "a");
        bridge.copyTo567("/dl", "a.zip");
        assertEquals("a", read("/567游戏/a.zip"));
        registerDocumentsProvider();
        write(QQ + "/q.zip", "q");
        bridge.copyTo567(QQ, "q.zip");
        assertEquals("q", read("/567游戏/q.zip"));
        // A name the QQ folder does not hold is skipped without an error or a new file.
        bridge.copyTo567(QQ, "missing.zip"); // not in QQ's folder: nothing to copy
        assertFalse(new File(root, "/567游戏/missing.zip").exists());
    }

    @Test
    public void startsTheInstallerAndTheUpdateLink() throws Exception {
        write("/567游戏/app.apk", "apk");
        bridge.installApk("/567游戏", "app.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.dordera.fileprovider", install.getData().getAuthority());
        // The content Uri under the fileprovider authority opens to the apk's bytes, so the
        // installer can read it.
        assertEquals("apk", new String(activity.getContentResolver().openInputStream(install.getData()).readAllBytes()));
        // goUpdate opens the given url with ACTION_VIEW.
        bridge.goUpdate("https://www.sample-host.example/app.apk");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(Uri.parse("https://www.sample-host.example/app.apk"), update.getData());
    }

    @Test
    public void asksForFolderAuthorizationAndKeepsTheGrant() {
        // At the default SDK level the folder needs a grant, so getAndroid answers "2" and starts
        // the folder picker.
        assertEquals("2", bridge.getAndroid("/Android/data"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker opens on the folder's own document inside its tree, as
        // fileUriUtils.changeToUri builds it.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata",
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        Uri tree = Uri.parse(fileUriUtils.changeToTreeUri(root + "/Android/data"));
        // The picker was started with request code 811, so this result makes onActivityResult
        // persist the grant on the tree Uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        bridge.gotoQQ(QQ);
        // gotoQQ then starts an activity for result under the same code 811.
        assertEquals(811, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void folderAuthorizationIsNotNeededUpToSdk29() throws Exception {
        // Sets SDK_INT to 29 (Q), where getAndroid answers "1" and no grant is asked for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        assertEquals("1", bridge.getAndroid("/Android/data"));
        bridge.gotoQQ(QQ);
        waitFor(() -> !calls("goQQCall").isEmpty());
        // goQQCall gets 2 without quotes, unlike the quoted arguments of other callbacks, and no
        // picker starts.
        assertEquals(Collections.singletonList("2"), calls("goQQCall"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearsTheWebCacheAndAnswersTheCallbackCheck() throws Exception {
        bridge.clearWebCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        bridge.hasCallBack("1");
        waitFor(() -> !calls("$method").isEmpty());
        // hasCallBack answers through the page function $method with '22222'.
        assertEquals(Collections.singletonList("'22222'"), calls("$method"));
    }
}
