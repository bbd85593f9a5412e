/*
 * Loads emoji definitions from an asset list and turns them into lookup data for text conversion
 * and into fixed-size pages for the picker grid. load reads the lines and, on the first call that
 * gets data, fills a code-to-file-name map, the ordered emoji list and the public pages list that
 * the picker layout reads. replaceEmojiCodes rewrites bracketed codes into image tags, and
 * createSpannable builds a span that shows an emoji bitmap in place of its code. One shared
 * instance holds this state for all callers.
 */
package cn.lanroren.base.view.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.lanroren.base.BaseResIds;
import cn.lanroren.base.util.ImageUtil;

/**
 * 表情管理类
 */
public class EmojiManager {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static EmojiManager instance;
    /**每页显示表情个数*/
    private int pageSize = 20;
    /**表情匹配*/
    private HashMap<String,String> emojiMap = new HashMap<>();
    /**表情列表*/
    private List<FaceItem> emojis = new ArrayList<>();
    /**表情分页的结果*/
    public List<List<FaceItem>> pages = new ArrayList<>();

    private EmojiManager(){

    }

    public static EmojiManager getInstance(){
        if (instance == null){
            instance = new EmojiManager();
        }
        return instance;
    }

    /**
     * 将编码转换成表情图片标记
     */
    private String replaceMatches(Context context,String content,Pattern p,int index){
        // For each "[...]" match found in emojiMap, the text since the last replacement is copied,
        // followed by an image tag named after the file plus ".gif"; unknown codes stay in place
        // and are copied later with the surrounding text. Example: "hi[a]" with [a] mapped to x
        // becomes "hi<img src=../../images/BBS/em/x.gif></img>".
        Matcher m = p.matcher(content);
        String s = "";
        while(m.find()){
            String k = m.group();
            k = emojiMap.get(k);
            if (!TextUtils.isEmpty(k)) {
                k = "<img src=../../images/BBS/em/@></img>".replace("@", k + ".gif");
                s += (content.subSequence(index, m.start(0))+k);
                index =m.end();
            }
        }
        s += content.substring(index);
        return s;
    }

    private List<FaceItem> buildPage(int page){
        // Slices [page*pageSize, min(end, size)), pads with blank items up to pageSize, then adds
        // the delete key, so each page has pageSize + 1 items. Example: 45 emojis give page 2 with
        // items 40 to 44, 15 blanks and the delete key, 21 in all.
        int start = page * pageSize;
        int end = start + pageSize;
        end  = end > emojis.size() ?  emojis.size() : end;
        List<FaceItem> pageEmojis = new ArrayList<>();
        pageEmojis.addAll(emojis.subList(start,end));
        if (pageEmojis.size() < pageSize){
            int length = pageEmojis.size();
            for (int i=length;i < pageSize;i++ ){
                pageEmojis.add(new FaceItem());
            }
        }
        if (pageEmojis.size() == pageSize){
            FaceItem item = new FaceItem();
            item.setResId(BaseResIds.DrawableIds.face_selector_del);
            pageEmojis.add(item);
        }
        return pageEmojis;
    }

    private void parseEmojiList(List<String> list,Context context){
        // Skips if already parsed, so repeated load calls do not duplicate pages. Each line is
        // "file.ext,code", and the file name without its extension becomes imageName. A malformed
        // line is skipped.
        if (list == null || emojis.size() != 0) return;
        try {
            for (String line : list) {
                String[] str = line.split(",");
                if (str.length < 2 || str[0].lastIndexOf(".") < 0) continue;
                String fileName = str[0].substring(0, str[0].lastIndexOf("."));
                emojiMap.put(str[1], fileName);
                FaceItem item = new FaceItem();
                item.setCode(str[1]);
                item.setImageName(fileName);
                emojis.add(item);
            }
            // Rounds the page count up from the map size; a duplicated code overwrites its map
            // entry, so it counts once here while it appears twice in emojis.
            int page =
                    emojiMap.size() % pageSize == 0 ? emojiMap.size() / pageSize : emojiMap
                            .size() / pageSize + 1;
            for (int i =0;i < page;i++){
                pages.add(buildPage(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据资源文件名 生成表情图片
     */
    public SpannableString createSpannable(Context context, String imgName,String code){
        // Returns null for an empty or null code.
        if(TextUtils.isEmpty(code)){
            return null;
        } else{
            Bitmap bitmap = ImageUtil.loadAssetBitmap(context,imgName);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
           // Scales to a square of 0.11 times the screen density, e.g. 53 px at 480 dpi.
           Bitmap bmNew = Bitmap.createScaledBitmap(bitmap,
                    (int) Math.round(0.11F * metrics.densityDpi),
                    (int) Math.round(0.11F * metrics.densityDpi), true);
            ImageSpan span = new ImageSpan(context, bmNew);
            SpannableString spannString = new SpannableString(code);
            // The span covers the whole code, so the text still holds the code while the image is
            // shown.
            spannString.setSpan(span, 0, code.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannString;
        }
    }

    /**
     * 获取表情编码并转换成图片标记
     */
    public String replaceEmojiCodes(Context context, String content){
        // Flag 2 is Pattern.CASE_INSENSITIVE; matches include their brackets, so map keys must
        // carry them to be replaced.
        Pattern p = Pattern.compile("\\[[^\\]]+\\]", 2);
        return replaceMatches(context, content, p, 0);
    }

    /**
     * 读取并分页表情信息
     */
    public void load(Context context){
        List<String> list = EmojiReader.loadEmojiLines(context);
        parseEmojiList(list,context);
    }
}
