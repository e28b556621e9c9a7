/*
 * Reads the bundled "emoji" asset as UTF-8 text and returns its lines in file order, one list
 * entry per line.
 */
package com.smart.base;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiLoader {
    public static List<String> loadEmojis(Context context) {
        List<String> emojiCodes = null;
        InputStream is = null;

        try {
            emojiCodes = new ArrayList<String>();
            AssetManager assetManager = context.getResources().getAssets();
            is = assetManager.open("emoji");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // An empty asset yields an empty list, and each blank line becomes an empty string in
            // the list.
            String line = br.readLine();

            while (line != null) {
                emojiCodes.add(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            // Any open or read failure, including a missing asset, makes the method return null
            // rather than a partial list, so callers must check for null.
            e.printStackTrace();
            emojiCodes = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return emojiCodes;
    }
}
