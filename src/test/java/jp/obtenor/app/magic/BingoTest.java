/*
 * Builds a small APK and checks the fingerprint against an MD5 computed by hand from the key
 * bytes, then classes.dex and lib/x.so in name order. Robolectric supplies the application whose
 * sourceDir points at that APK.
 */
package jp.obtenor.app.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.obtenor.app.magic.lib.external.BingoCore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BingoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // entries out of name order: only classes.dex and lib/x.so are hashed
    private File apk() throws Exception {
        File f = tmp.newFile("app.apk");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            // Pairs of entry name and content; lib/x.so is written before classes.dex, so the
            // expected hash proves the entries are taken in name order.
            String[][] entries = {{"lib/x.so", "so"}, {"res/a.xml", "xml"}, {"classes.dex", "dex"}, {"LICENSE", "l"}, {"assets/", ""}};
            for (String[] e : entries) {
                zos.putNextEntry(new ZipEntry(e[0]));
                zos.write(e[1].getBytes());
            }
        }
        return f;
    }

    @Test
    public void openHashesKeyThenDexAndSoOfOwnApk() throws Exception {
        // Before sourceDir is replaced, the expected result is "OK" rather than a hash.
        assertEquals("OK", Bingo.open(RuntimeEnvironment.getApplication(), "00ff"));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk().getPath();
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Key "00ff" decodes to the bytes 0 and 0xff; "dex" then "so" follow in the same MD5
        // stream.
        md.update(new byte[] {0, (byte) 0xff});
        md.update("dexso".getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md.digest())), Bingo.open(RuntimeEnvironment.getApplication(), "00ff"));
    }

    @Test
    public void computeLogsHashedEntriesAndFailsOnOddKey() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured with autoflush; the finally block restores the original stream.
        System.setOut(new PrintStream(log, true));
        try (ZipFile zf = new ZipFile(apk())) {
            BingoCore.compute("00ff", zf);
            // Each hashed entry logs as name(size in bytes), so "dex" gives 3 and "so" gives 2.
            assertEquals("classes.dex(3)\nlib/x.so(2)\n", log.toString());
            assertEquals("OK", BingoCore.compute("0ff", zf));
            assertTrue(log.toString().contains("OOPS: "));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void hexRoundTrip() {
        // 0 checks zero padding, and 0x80 and 0xff check that negative bytes still print as two
        // digits.
        byte[] bytes = {0, 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("007f80ff", BingoCore.byteArrayToHexString(bytes));
        assertArrayEquals(bytes, BingoCore.hexStringToByteArray("007f80ff"));
    }
}
