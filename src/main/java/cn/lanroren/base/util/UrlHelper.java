package cn.lanroren.base.util;

import android.text.TextUtils;

import java.util.HashMap;

public class UrlHelper {

    /**
     * Builds a full url from an "ifid;params" string, or the login page url
     * when the string contains "url".
     */
    public static String buildUrl(String ifidStr, String guid) {
        String targetUrl;
        if (ifidStr.indexOf("url") != -1) {
            // Any string containing "url" anywhere goes whole into the query, so "a;url=x" gives
            // baseUrl + "/MT/login.aspx?guid=G&a;url=x".
            targetUrl = buildUrlWithGuid("/MT/login.aspx", ifidStr, guid);
        } else {
            String[] strings = ifidStr.split(";");
            if (strings == null || strings.length <= 1) {
                targetUrl = buildUrlWithGuid(ifidStr, "", guid);
            } else {
                // Parts after the second ";" are dropped: "P;a=1;b=2" gives "P?guid=G&a=1".
                targetUrl = buildUrlWithGuid(strings[0], strings[1], guid);
            }
        }
        return targetUrl;
    }

    private static String buildUrlWithGuid(String url, String params, String guid) {

        if (TextUtils.isEmpty(params)) {
            params = "guid=" + guid;
        } else {
            // The guid always comes first in the query.
            params = "guid=" + guid + "&" + params;
        }
        return AppConfig.baseUrl + url + "?" + params;
    }

    /**
     * Splits a url into its base ("URL"), the optional interface id ("IFID")
     * and its query parameters.
     */
    public static HashMap<String, String> parseUrl(String url) {
        HashMap<String, String> map = null;
        if (!TextUtils.isEmpty(url.trim())) {
            // Splitting on both "?" and "&" leaves the path in data[0] and one "key=value" per
            // later entry.
            String[] data = url.trim().split("[?&]");

            if (data != null && data.length > 0 && data[0].lastIndexOf("/") != -1) {
                map = new HashMap<>();
                int i = data[0].lastIndexOf("/");
                map.put("URL", data[0].substring(0, i));
                String ifid = data[0].substring(i + 1, data[0].length());
                if (IfidChecker.isIfid(ifid)) {
                    map.put("IFID", ifid);
                }
                for (int j = 1; j < data.length; j++) {
                    String[] s = data[j].split("=");
                    // A repeated key keeps its last value and can overwrite "URL" or "IFID".
                    map.put(s[0], s.length > 1 ? s[1] : "");
                }
            }
        }
        // Null when the url is blank or has no "/" before its query.
        return map;
    }

}
