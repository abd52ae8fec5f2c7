/*
 * Runs one scripted session against whichever server the host names lead to. It signs in with the
 * account and password from system properties, lists the root, makes a folder and uploads a local
 * file into it. It then lists that folder, downloads the file and compares the bytes, renames the
 * file, deletes the folder and removes the account. Each step prints ok or the account's last
 * error and the run goes on, with nothing asserted.
 */
package com.pelvorix.android.pop.netfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the file manager's part, and no more: creates the back end, signs in and runs each job
 * once, printing each call and its result. With the stand-in running, start it with
 * mvn test -Dtest=UbuntuOneExample -Daccount=USER -Dpassword=PASSWORD -Dfile=LOCAL_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UbuntuOneExample {
    private final UbuntuFileSystem fs = new UbuntuFileSystem();
    private final String account = System.getProperty("account");

    private boolean say(String call, boolean ok) {
        // A failed step's line carries getLastErrorString for the account, so it shows why that
        // step failed.
        System.out.println(call + ": " + (ok ? "ok" : "failed, error " + fs.getLastErrorString(account)));
        return ok;
    }

    private void list(String path) throws NetFsException {
        Map<String, NetFileInfo> files = fs.listFiles(account, null, path, false, null, null);
        say("listFiles " + path, files != null);
        // A failed listing prints only its failure line, because null is replaced by an empty
        // list.
        for (NetFileInfo info : files == null ? Arrays.<NetFileInfo>asList() : files.values()) {
            System.out.println("    " + info.name + (info.isDirectory ? "/" : "  " + info.size + " bytes"));
        }
    }

    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("file"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        String folder = "/Ubuntu One/example";
        String remote = folder + "/" + file.getName();

        new File("target/example").mkdirs();
        // The account file goes under target/example, which is created just before this call.
        fs.setConfigDir(null, "target/example");
        // Every later step needs the signed-in account, so a refused sign-in ends the run.
        if (!say("addServer " + account, fs.addServer(account, System.getProperty("password")))) {
            System.out.println("Sign-in refused; stopping.");
            return;
        }
        list("/");
        say("mkDirs " + folder, fs.mkDirs(account, null, folder));

        OutputStream out = fs.getFileOutputStream(account, null, remote, bytes.length);
        // A null stream counts as a failed upload, and so does an IOException from write or from
        // close, where the upload's result is reported.
        boolean uploaded = out != null;
        try {
            if (uploaded) {
                out.write(bytes);
                out.close();
            }
        } catch (IOException e) {
            uploaded = false;
        }
        say("getFileOutputStream " + remote + ", " + bytes.length + " bytes", uploaded);
        list(folder);

        InputStream in = fs.getFileInputStream(account, null, remote, 0);
        if (say("getFileInputStream " + remote, in != null)) {
            System.out.println("    bytes " + (Arrays.equals(bytes, in.readAllBytes()) ? "match" : "differ"));
            in.close();
        }
        say("renameFile to " + folder + "/renamed", fs.renameFile(account, null, remote, folder + "/renamed"));
        // Deleting the folder takes the renamed file with it.
        say("deleteFile " + folder, fs.deleteFile(account, null, folder));
        // delServer returns nothing, so this line always reads done.
        fs.delServer(account, null);
        System.out.println("delServer " + account + ": done");
    }
}
