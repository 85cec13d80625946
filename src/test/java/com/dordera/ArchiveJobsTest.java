/*
 * Checks the bridge's archive jobs on archives built in the test or copied from the two.rar
 * resource. It covers a zip with the right and a wrong password, a rar extracted in place or to
 * another folder, and a 7z with a name filter. Each test starts the job, waits for the page
 * callback, then checks the files on disk and the exact list of callback arguments.
 */
package com.dordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ArchiveJobsTest extends AppTestBase {

    /**
     * Builds root/dl/g.zip, AES-encrypted with password, holding a.txt at its top and sub/b.txt.
     * setFileNameInZip places the second file under sub/.
     */
    private void zip(String password) throws Exception {
        new File(root, "dl").mkdirs();
        File a = write("/in/a.txt", "A");
        File b = write("/in/sub/b.txt", "B");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zip = new ZipFile(new File(root, "/dl/g.zip"), password.toCharArray())) {
            zip.addFile(a, parameters);
            parameters.setFileNameInZip("sub/b.txt");
            zip.addFile(b, parameters);
        }
    }

    @Test
    public void extractsAZipWithItsPassword() throws Exception {
        zip("secret");
        bridge.un7Zip("/dl", "g.zip", "secret", "");
        // un7Zip takes zip files too; each extracted file is reported by its in-archive path
        // before '100'.
        waitFor(() -> calls("un7zCall").contains("'100'"));
        assertEquals("A", read("/dl/a.txt"));
        assertEquals("B", read("/dl/sub/b.txt"));
        assertEquals(Arrays.asList("'a.txt'", "'sub/b.txt'", "'100'"), calls("un7zCall"));
    }

    @Test
    public void aWrongZipPasswordAnswersMinusOne() throws Exception {
        zip("secret");
        bridge.un7Zip("/dl", "g.zip", "wrong", "");
        waitFor(() -> !calls("un7zCall").isEmpty());
        // A wrong password gives a single '-1' with no '100', and nothing is written.
        assertEquals(Arrays.asList("'-1'"), calls("un7zCall"));
        assertFalse(new File(root, "/dl/a.txt").exists());
    }

    @Test
    public void extractsARarInPlace() throws Exception {
        new File(root, "dl").mkdirs();
        Files.copy(getClass().getResourceAsStream("/two.rar"), new File(root, "/dl/two.rar").toPath());
        // In-place rar extraction through un7Zip reports no file names, only '100'.
        bridge.un7Zip("/dl", "two.rar", "", "");
        waitFor(() -> !calls("un7zCall").isEmpty());
        assertEquals(Arrays.asList("'100'"), calls("un7zCall"));
        assertEquals("hello rar", read("/dl/a.txt"));
        assertEquals("nested", read("/dl/sub/b.txt"));
    }

    @Test
    public void extractsA7zKeepingTheFilteredEntries() throws Exception {
        new File(root, "dl").mkdirs();
        try (SevenZOutputFile out = new SevenZOutputFile(new File(root, "/dl/g.7z"))) {
            for (String name : new String[]{"data/game.apk", "data/readme.txt"}) {
                out.putArchiveEntry(out.createArchiveEntry(write("/in/x", name), name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        // The fourth argument is the name filter, so only entries whose path contains ".apk" are
        // written and reported.
        bridge.un7Zip("/dl", "g.7z", "", ".apk");
        waitFor(() -> calls("un7zCall").contains("'100'"));
        assertEquals(Arrays.asList("'data/game.apk'", "'100'"), calls("un7zCall"));
        assertEquals("data/game.apk", read("/dl/data/game.apk"));
        assertFalse(new File(root, "/dl/data/readme.txt").exists());
    }

    @Test
    public void extractsARarToAnotherFolder() throws Exception {
        new File(root, "dl").mkdirs();
        Files.copy(getClass().getResourceAsStream("/two.rar"), new File(root, "/dl/two.rar").toPath());
        // A destination without a leading slash still lands under external storage. unRarCall
        // reports base names only, so sub/b.txt shows as 'b.txt'.
        bridge.unRar("/dl/two.rar", "567游戏/out", "");
        waitFor(() -> calls("unRarCall").contains("'100'"));
        assertEquals(Arrays.asList("'a.txt'", "'b.txt'", "'100'"), calls("unRarCall"));
        assertEquals("hello rar", read("/567游戏/out/a.txt"));
        assertEquals("nested", read("/567游戏/out/sub/b.txt"));
    }
}
