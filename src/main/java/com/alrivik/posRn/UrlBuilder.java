package com.alrivik.posRn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {
    public static String buildUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE);
        String entryString = sharedPreferences.getString("entry", "");

        // Also covers a missing key, because the default is "", so callers must handle a null URL.
        if (entryString.isEmpty()) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("cn", BuildConfig.COUNTRY);
        params.put("flavor", BuildConfig.APP_FLAVOR);
        params.put("skipImportUsers", BuildConfig.SKIP_IMPORT_USERS);
        params.put("os", "android");

        String baseUrl = "http://localhost:8888/" + entryString;
        String queryString = encodeUrlParams(params);

        return baseUrl + "?" + queryString;
    }

    private static String encodeUrlParams(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (!first) {
                    result.append("&");
                } else {
                    first = false;
                }
                // Keys and values are encoded separately so that a "&" or "=" inside a value
                // cannot split the pair.
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }
}
