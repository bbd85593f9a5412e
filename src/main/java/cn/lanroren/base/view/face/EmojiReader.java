/*
 * Reads the emoji.txt asset as UTF-8 and returns its lines in order, one list element per line,
 * for EmojiManager to parse.
 */
package cn.lanroren.base.view.face;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情配置读取类
 */
public class EmojiReader {
    /**
     * 读取所有表情
     */
    public static List<String> loadEmojiLines(Context context) {
        List<String> emojiLines = null;
        InputStream im = null;
        try {
            emojiLines = new ArrayList<String>();
            // Any IOException, including a missing asset, makes the method return null rather than
            // a partial list, and the finally block still closes the asset stream.
            im = context.getResources().getAssets().open("emoji.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(im, "utf-8"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                emojiLines.add(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (im != null) {
                try {
                    im.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return emojiLines;
    }
}
