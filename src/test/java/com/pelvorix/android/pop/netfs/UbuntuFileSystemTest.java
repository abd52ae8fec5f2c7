package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the back end as the file manager calls it, against the stand-in in stubs/, which
 * these tests start with accounts of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class UbuntuFileSystemTest {
    private static final String USER = "alice";
    private static final String OTHER = "bob";
    private static final String PASSWORD = "s3cret";
    private static Process server;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private UbuntuFileSystem fs;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UbuntuOneServer.java",
                USER + ":" + PASSWORD, OTHER + ":" + PASSWORD).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("the stand-in did not start: " + line, line != null && line.contains("listening"));
    }

    @AfterClass
    public static void stopServer() {
        // Ending the process also discards its in-memory tree, so the next run starts with only
        // the default volume.
        server.destroy();
    }

    @Before
    public void signIn() throws NetFsException {
        // Every test starts signed in as alice, with her account saved in this test's folder.
        fs = open();
        assertTrue(fs.addServer(USER, PASSWORD));
    }

    private UbuntuFileSystem open() {
        UbuntuFileSystem fs = new UbuntuFileSystem();
        // Every instance one test opens shares this folder, so a later open() sees the accounts
        // that an earlier one saved.
        fs.setConfigDir(null, dir.getRoot().getPath());
        return fs;
    }

    private String config() throws IOException {
        return new String(Files.readAllBytes(new File(dir.getRoot(), "Ubuntu.cfg").toPath()), "UTF-8");
    }

    private Map<String, NetFileInfo> list(UbuntuFileSystem fs, String path) throws NetFsException {
        // The result is keyed by full path, as the get calls below show; null means the listing
        // failed.
        return fs.listFiles(USER, null, path, false, null, null);
    }

    private void upload(String path, byte[] bytes) throws Exception {
        OutputStream out = fs.getFileOutputStream(USER, null, path, bytes.length);
        // The upload only completes at close, which is also where a failure surfaces, as the
        // failed-upload test shows.
        out.write(bytes);
        out.close();
    }

    @Test
    public void signInSavesTheAccountAndRefusesAWrongPassword() throws Exception {
        // A successful sign-in saves the account: its entry begins with the name twice, each
        // followed by the ##### separator.
        assertTrue(config().startsWith(USER + "#####" + USER + "#####"));

        assertFalse(fs.addServer(OTHER, "wrong"));
        assertFalse(config().contains(OTHER));
    }

    @Test
    public void savedAccountsServeANewInstanceAndDelServerRemovesOnlyItsOwn() throws Exception {
        // A second instance on the same folder adds bob beside alice, and a third lists the root
        // from alice's saved entry without signing in again.
        assertTrue(open().addServer(OTHER, PASSWORD));
        assertTrue(config().contains(USER + "#####"));
        assertNotNull(list(open(), "/"));

        // Afterwards only bob's entry remains, and a new instance can no longer list for alice.
        open().delServer(USER, null);
        assertFalse(config().contains(USER + "#####"));
        assertTrue(config().contains(OTHER + "#####"));
        assertNull(list(open(), "/"));
    }

    @Test
    public void listFilesGivesVolumesAtTheRootAndAFoldersChildren() throws Exception {
        // At the root the listing holds volumes, here the default one keyed as /Ubuntu One.
        NetFileInfo volume = list(fs, "/").get("/Ubuntu One");
        assertEquals("Ubuntu One", volume.name);
        assertTrue(volume.isDirectory);

        // mkDirs also creates the missing /Ubuntu One/list, so that folder ends up with exactly
        // two children, sub and a.txt.
        assertTrue(fs.mkDirs(USER, null, "/Ubuntu One/list/sub"));
        upload("/Ubuntu One/list/a.txt", "abc".getBytes("UTF-8"));
        Map<String, NetFileInfo> children = list(fs, "/Ubuntu One/list");
        assertEquals(2, children.size());
        assertTrue(children.get("/Ubuntu One/list/sub").isDirectory);
        NetFileInfo file = children.get("/Ubuntu One/list/a.txt");
        assertEquals("a.txt", file.name);
        assertEquals(3, file.size);
        assertFalse(file.isDirectory);
        // The time only has to fall within one day (86400000 ms) of now, which is enough to show
        // it is in milliseconds.
        assertTrue(Math.abs(System.currentTimeMillis() - file.lastModifiedTime) < 86400000L);
    }

    @Test
    public void mkDirsMakesFoldersThatInfoCallsSee() throws Exception {
        assertTrue(fs.mkDirs(USER, null, "/Ubuntu One/made/deep"));
        assertTrue(fs.exists(USER, null, "/Ubuntu One/made/deep"));
        assertTrue(fs.isDir(USER, null, "/Ubuntu One/made"));
        // A trailing slash is accepted, and the name is still the last path segment.
        NetFileInfo info = fs.getFileInfo(USER, null, "/Ubuntu One/made/deep/");
        assertEquals("deep", info.name);
        assertTrue(info.isDirectory);
        assertEquals(0, fs.getFileLength(USER, null, "/Ubuntu One/made/deep"));
        assertFalse(fs.exists(USER, null, "/Ubuntu One/made/absent"));
    }

    @Test
    public void createFileMakesFilesAndVolumesButNoFileAtTheRoot() throws Exception {
        assertTrue(fs.createFile(USER, null, "/Ubuntu One/new.txt", false));
        // A newly created file is expected to report length 1, not 0.
        assertEquals(1, fs.getFileLength(USER, null, "/Ubuntu One/new.txt"));
        assertFalse(fs.isDir(USER, null, "/Ubuntu One/new.txt"));

        // A folder right under the root becomes a new volume, which the root listing then shows.
        assertTrue(fs.createFile(USER, null, "/Made Volume", true));
        assertTrue(list(fs, "/").get("/Made Volume").isDirectory);

        // A plain file at the root is refused, with ERROR_ACCESS_FORBIDDEN as alice's last error.
        assertFalse(fs.createFile(USER, null, "/top.txt", false));
        assertEquals(UbuntuFileSystem.ERROR_ACCESS_FORBIDDEN, fs.getLastErrorString(USER));
    }

    @Test
    public void uploadedBytesDownloadTheSameAndAFailedUploadThrowsAtClose() throws Exception {
        byte[] bytes = new byte[5000];
        // Seed 1 makes the 5000 bytes the same on every run.
        new Random(1).nextBytes(bytes);
        upload("/Ubuntu One/up.bin", bytes);
        InputStream in = fs.getFileInputStream(USER, null, "/Ubuntu One/up.bin", 0);
        assertArrayEquals(bytes, in.readAllBytes());
        in.close();
        in = fs.getFileInputStream(USER, null, "/Ubuntu One/up.bin", 1000);
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, bytes.length), in.readAllBytes());
        in.close();

        OutputStream out = fs.getFileOutputStream(USER, null, "/No Volume/up.bin", 1);
        out.write(1);
        try {
            out.close();
            fail("an upload into a missing volume must fail");
        } catch (IOException expected) {
        }
        // A missing file gives a null stream rather than an exception.
        assertNull(fs.getFileInputStream(USER, null, "/Ubuntu One/absent.bin", 0));
    }

    @Test
    public void renameAndMoveStayInsideAVolume() throws Exception {
        upload("/Ubuntu One/ren/a.txt", "ab".getBytes("UTF-8"));
        assertTrue(fs.renameFile(USER, null, "/Ubuntu One/ren/a.txt", "/Ubuntu One/ren/b.txt"));
        assertFalse(fs.exists(USER, null, "/Ubuntu One/ren/a.txt"));
        assertEquals(2, fs.getFileLength(USER, null, "/Ubuntu One/ren/b.txt"));

        // Moving a folder carries its contents, so b.txt is found under the new path.
        assertTrue(fs.moveFile(USER, null, "/Ubuntu One/ren", "/Ubuntu One/moved/ren"));
        assertTrue(fs.exists(USER, null, "/Ubuntu One/moved/ren/b.txt"));

        assertTrue(fs.createFile(USER, null, "/Elsewhere", true));
        // A move into another volume is refused with ERROR_ACCESS_FORBIDDEN, and the source stays
        // where it was.
        assertFalse(fs.moveFile(USER, null, "/Ubuntu One/moved/ren/b.txt", "/Elsewhere/b.txt"));
        assertEquals(UbuntuFileSystem.ERROR_ACCESS_FORBIDDEN, fs.getLastErrorString(USER));
        assertTrue(fs.exists(USER, null, "/Ubuntu One/moved/ren/b.txt"));
    }

    @Test
    public void deleteFileRemovesFilesFoldersAndVolumesButNotTheDefaultVolume() throws Exception {
        upload("/Ubuntu One/del/a.txt", "a".getBytes("UTF-8"));
        assertTrue(fs.mkDirs(USER, null, "/Ubuntu One/del/sub/deeper"));
        assertTrue(fs.createFile(USER, null, "/Gone", true));

        assertTrue(fs.deleteFile(USER, null, "/Ubuntu One/del/a.txt"));
        assertFalse(fs.exists(USER, null, "/Ubuntu One/del/a.txt"));
        // A folder given with a trailing slash is deleted together with everything below it.
        assertTrue(fs.deleteFile(USER, null, "/Ubuntu One/del/sub/"));
        assertFalse(fs.exists(USER, null, "/Ubuntu One/del/sub/deeper"));
        assertTrue(fs.deleteFile(USER, null, "/Gone"));
        assertFalse(list(fs, "/").containsKey("/Gone"));

        // The default volume cannot be deleted; the refusal sets ERROR_ACCESS_FORBIDDEN.
        assertFalse(fs.deleteFile(USER, null, "/Ubuntu One"));
        assertEquals(UbuntuFileSystem.ERROR_ACCESS_FORBIDDEN, fs.getLastErrorString(USER));
        assertTrue(fs.exists(USER, null, "/Ubuntu One"));
    }

    @Test
    public void copyIsRefusedAndTheLoginNameIsTheAccounts() throws Exception {
        // Copying is refused even between paths in the default volume, with
        // ERROR_ACCESS_FORBIDDEN.
        assertFalse(fs.copyFile(USER, null, "/Ubuntu One/a", "/Ubuntu One/b"));
        assertEquals(UbuntuFileSystem.ERROR_ACCESS_FORBIDDEN, fs.getLastErrorString(USER));

        assertEquals(USER, fs.getUserLoginName(USER));
        // A fresh instance reading the saved file also gives the login name, while bob, never
        // added in this test's folder, gives null.
        assertEquals(USER, open().getUserLoginName(USER));
        assertNull(fs.getUserLoginName(OTHER));
    }
}
