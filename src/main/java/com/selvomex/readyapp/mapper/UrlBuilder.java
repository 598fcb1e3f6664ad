/*
 * Builds request paths and full URLs for a REST server. Paths are registered per model Type in
 * three maps, each forced to start with "/", and findPath looks a type up in a chosen map with
 * listPaths as fallback. buildPath and buildUrl share the same steps: start from a path, fill or
 * append an optional segment, then add a query string made from a Bundle. Only buildUrl prefixes
 * baseUrl; buildItemPath and getPath return server-relative paths.
 */
package com.selvomex.readyapp.mapper;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;

public class UrlBuilder {
    private final HashMap<Type, String> listPaths = new HashMap<>();
    private final HashMap<Type, String> itemPaths = new HashMap<>();
    private final HashMap<Type, String> postPaths = new HashMap<>();
    private String baseUrl;


    public UrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private void putPath(HashMap<Type, String> map, Type t, String path) {
        // Example: "data/x" is stored as "/data/x"; "/data/x" is kept as it is.
        map.put(t, path.startsWith("/") ? path : ("/" + path));
    }

    public void addListPath(Type t, String path) {
        putPath(listPaths, t, path);
    }

    public void addPostPath(Type t, String path) {
        putPath(postPaths, t, path);
    }

    private String prefixBaseUrl(String path) {
        return baseUrl + "/" + path;
    }

    public String findPath(final HashMap<Type, String> map, final Type t) {
        String path;
        // A null map or a missing type falls back to listPaths; a type absent there too raises
        // IllegalArgumentException, so the result is never null.
        if (map != null && map.containsKey(t)) {
            path = map.get(t);
        } else {
            path = listPaths.get(t);
            if (path == null) {
                throw new IllegalArgumentException();
            }
        }
        return path;
    }

    private String buildPath(final HashMap<Type, String> map, final Type t, final String segment, Bundle params) {
        StringBuilder sb = new StringBuilder();

        sb.append(findPath(map, t));

        if (segment != null) {
            appendSegment(sb, segment);
        }

        if (params != null) {
            String queryParams = toQueryString(params);
            // Skipped when every value was null, so no bare "?" is appended.
            if (queryParams.length() > 0) {
                sb.append("?");
                sb.append(queryParams);
            }
        }

        return sb.toString();
    }


    public String buildUrl(String action, String segment, Bundle params) {
        StringBuilder sb = new StringBuilder();

        sb.append(prefixBaseUrl(action));

        if (segment != null) {
            appendSegment(sb, segment);
        }

        if (params != null) {
            String queryParams = toQueryString(params);
            if (queryParams.length() > 0) {
                sb.append("?");
                sb.append(queryParams);
            }
        }

        return sb.toString();
    }

    public String buildItemPath(Type t, String segment) {
        return buildPath(itemPaths, t, segment, null);
    }

    public String getPath(Type t) {
        // No fallback here, unlike findPath: an unregistered type yields an empty string.
        if (postPaths.containsKey(t)) {
            return postPaths.get(t);
        }
        return "";
    }

    // Replaces the first "$" placeholder with the segment, or appends it as a new path segment.
    private static void appendSegment(StringBuilder sb, String segment) {
        // An empty segment changes nothing. Examples: "/data/$/items" with "42" gives
        // "/data/42/items"; "/data/meters" gives "/data/meters/42". The "$" search spans the whole
        // builder, base URL included.
        if (segment.length() > 0) {
            int s = sb.indexOf("$");
            if (s >= 0) {
                sb.replace(s, s + 1, segment);
            } else {
                if (!sb.substring(sb.length() - 1, sb.length()).equals("/")) {
                    sb.append("/");
                }
                sb.append(segment);
            }
        }
    }

    public static String lastSegment(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static String toQueryString(Bundle params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }

            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            try {
                // URLEncoder uses form encoding, so {a="x y", b=null} gives "a=x+y"; pair order
                // follows params.keySet().
                sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
