/*
 * Builds the common query parameters for backend requests and merges them into a URL without
 * overriding parameters that are already present. getBaseParams collects the values in a fixed
 * order, and buildUrl appends them.
 */
package com.ixtenix.funnetworks;

import android.content.Context;
import android.os.Build;

import com.ixtenix.funnetworks.util.ThreadUtil;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds the parameters that every backend request of the push service carries (app, versions,
 * device id) to a URL.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * appname, v (version name), lv (library version), sdk and the device id (uid or did, as
     * FunNetworks sends it).
     */
    public static Map<String, String> getBaseParams(Context context) {
        // Insertion order is kept, so the parameters appear in the URL in this order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appname", context.getPackageName());
        params.put("v", ThreadUtil.getVersionName(context));
        params.put("lv", "5.17");
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        // Only one of uid and did is sent, chosen by FunNetworks.isUseUid.
        params.put(FunNetworks.isUseUid() ? "uid" : "did", ThreadUtil.getNetworkId(context));
        return params;
    }

    /**
     * Appends the parameters that the URL does not hold yet, URL-encoded, after "?" or "&".
     */
    @SuppressWarnings("deprecation")
    public static String buildUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // query covers everything from the first "?", so a key already in the URL, e.g. "?v=2", is
        // not added again.
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?')) : "";
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are skipped, and the check needs "=" after the key, so "sdk" does not
            // match an existing "&sdkx=".
            if (e.getValue() == null || query.contains("?" + e.getKey() + "=") || query.contains("&" + e.getKey() + "=")) {
                continue;
            }
            // URLEncoder.encode without a charset uses the platform default encoding.
            sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }
}
