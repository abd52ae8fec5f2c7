package com.pelvorix.android.pop.netfs.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {
    /**
     * The number under key in a parsed JSON object; json-simple gives numbers as Long.
     */
    public static int getInt(Object object, String key) {
        return ((Number) ((Map<?, ?>) object).get(key)).intValue();
    }

    /**
     * path, "?" and the form-encoded pairs of keyValuePairs: key, value, key, value...
     */
    public static String buildGetUrl(String path, Object[] keyValuePairs) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            pairs.add(new BasicNameValuePair(String.valueOf(keyValuePairs[i]), String.valueOf(keyValuePairs[i + 1])));
        }
        return path + "?" + URLEncodedUtils.format(pairs, "UTF-8");
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
