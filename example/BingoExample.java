/*
 * Takes the hex key as the first argument and the APK path as the second, closing the zip after
 * printing.
 */
import java.util.zip.ZipFile;

import jp.obtenor.app.magic.lib.external.BingoCore;

// Prints the fingerprint that Bingo.open returns in an app installed from the given APK.
public class BingoExample {
    public static void main(String[] args) throws Exception {
        try (ZipFile zipFile = new ZipFile(args[1])) {
            System.out.println(BingoCore.compute(args[0], zipFile));
        }
    }
}
