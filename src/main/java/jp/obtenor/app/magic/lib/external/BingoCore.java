/*
 * Computes a lowercase-hex MD5 digest seeded with the bytes of a hex key, then fed every .so and
 * .dex entry of a zip archive. compute gathers and sorts the matching entry names, streams each
 * entry through a DigestInputStream, and logs each name with its byte count to a shared static
 * buffer that is printed and cleared when compute ends.
 */
package jp.obtenor.app.magic.lib.external;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BingoCore {

    /**
     * All calls share this buffer, so concurrent compute calls can interleave their lines before a
     * flush.
     */
    private static final StringBuffer logSb = new StringBuffer();
    private static void addLog(String s, Object... args) {
        logSb.append(s);
        for (Object arg : args) logSb.append(arg);
    }

    private static void flushLog() {
        System.out.print(logSb);
        logSb.setLength(0);
    }

    // MD5 over the key bytes followed by every .so and .dex entry of the archive, in name order
    public static String compute(String key, ZipFile zf) {
        try {
            byte[] token = hexStringToByteArray(key);
            byte[] buffer = new byte[65536];

            // These include the dot, to match the substring taken from the last '.': "lib/x.so"
            // gives ".so", while "a.so.bak" gives ".bak" and is skipped.
            Set<String> target = new HashSet<>(Arrays.asList(".so", ".dex"));
            int hashLength = 0;

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(token);

            List<String> files = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                int i = entry.getName().lastIndexOf(".");
                if (i != -1) {
                    String extension = entry.getName().substring(i);
                    if (!target.contains(extension)) {
                        continue;
                    }
                } else {
                    continue;
                }
                files.add(entry.getName());
            }
            // Sorting fixes the hashing order, so the digest does not depend on the order of
            // entries in the archive.
            Collections.sort(files);

            for (String name : files) {
                ZipEntry entry = zf.getEntry(name);
                try (InputStream is = new DigestInputStream(zf.getInputStream(entry), md);) {
                    int n = 0;
                    // Reading alone updates the digest; the loop only counts bytes for the log
                    // line.
                    while ((n = is.read(buffer)) != -1) {
                        hashLength += n;
                    }
                }
                addLog(entry.getName(), "(", String.valueOf(hashLength), ")\n");
                hashLength = 0;
            }
            return byteArrayToHexString(md.digest());
        } catch (Exception e) {
            // An odd-length key ends up here, because hexStringToByteArray reads past the string's
            // end.
            addLog("OOPS: ", e, "\n");
            return "OK";
        } finally {
            flushLog();
        }
    }

    /**
     * Takes two hex characters per byte, high nibble first: "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes){
        StringBuffer result = new StringBuffer();
        // %02x pads each byte to two lowercase digits and prints negative bytes as unsigned, so a
        // 16-byte MD5 becomes 32 characters.
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }
}
