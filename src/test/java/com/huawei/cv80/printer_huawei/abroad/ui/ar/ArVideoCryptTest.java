/*
 * Round-trips a clip through AesHelper and ArRecognitionListener. encryptFile writes an .ar file
 * whose bytes differ from the input. onReco, given the stored path, decrypts it into the cache and
 * reports the key and the decrypted path to its callback. A second test checks that encrypting a
 * missing input throws FileNotFoundException and writes nothing.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.huawei.cv80.printer_huawei.abroad.ui.ar.copy.ArRecognitionListener;
import com.huawei.cv80.printer_huawei.abroad.util.AesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The plain Application stands in for the app's own application class, so only the classes under
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArVideoCryptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The clip is stored encrypted as ArPrintTask stores it; a recognised photo gets it back whole in the cache. */
    @Test
    public void storedClipIsEncryptedAndComesBackWholeOnRecognition() throws Exception {
        byte[] clip = new byte[100003];
        new Random(7).nextBytes(clip);
        // The 1234 stem carries over to the stored .ar name, and the cached copy takes that same
        // name under ar/Video.
        File cut = tmp.newFile("1234.tmp");
        Files.write(cut.toPath(), clip);
        File stored = new File(tmp.newFolder("DCIM"), "1234.ar");
        AesHelper.encryptFile(cut.getPath(), stored.getPath());
        assertFalse(Arrays.equals(clip, Files.readAllBytes(stored.toPath())));

        File cache = tmp.newFolder("cache");
        CompletableFuture<String[]> played = new CompletableFuture<>();
        // The callback completes a future because it may run on another thread. The 10 s limit on
        // get turns a callback that never comes into a timeout failure.
        new ArRecognitionListener(cache.getPath())
                .onReco(stored.getPath(), (key, path) -> played.complete(new String[]{key, path}));

        String[] result = played.get(10, TimeUnit.SECONDS);
        // The key reported is the stored file's path itself.
        assertEquals(stored.getPath(), result[0]);
        assertEquals(new File(cache, "ar/Video/1234.ar").getPath(), result[1]);
        assertArrayEquals(clip, Files.readAllBytes(new File(result[1]).toPath()));
    }

    /** A clip that is no longer there cannot be stored. */
    @Test
    public void missingClipIsNotEncrypted() {
        File out = new File(tmp.getRoot(), "out.ar");
        assertThrows(FileNotFoundException.class,
                () -> AesHelper.encryptFile(new File(tmp.getRoot(), "gone.tmp").getPath(), out.getPath()));
        // No output file may be left behind when the input is missing.
        assertFalse(out.exists());
    }
}
