/*
 * Opens the installed package archive at the application's source path and returns
 * BingoCore.compute's digest for the hex key; any failure yields "OK".
 */
package jp.obtenor.app.magic;

import android.content.Context;

import java.util.zip.ZipFile;

import jp.obtenor.app.magic.lib.external.BingoCore;

public class Bingo {
    public static String open(Context context, final String key) {
    	try {
    		final String sourceDir = context.getApplicationContext().getApplicationInfo().sourceDir;
    		try (final ZipFile zipFile = new ZipFile(sourceDir)) {
    			return BingoCore.compute(key, zipFile);
    		}
    	} catch (Exception e) {
    		return "OK";
    	}
    }
}
