// Replacement for the five OAuth 1.0 helpers of gdata's OAuthUtil that OxygenUtils calls; no
// published artifact has them in this form. Written from RFC 5849: percent-encoding, the
// signature base string and the Authorization header. The signing itself is google-oauth-client's.
package com.google.gdata.client.authn.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OAuthUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Seconds since the epoch, in decimal. */
    public static String getTimestamp() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /** A fresh random token. */
    public static String getNonce() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime());
    }

    /** RFC 3986 percent-encoding: everything but ALPHA, DIGIT and "-._~" is escaped. */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (byte b : bytes) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return out.toString();
    }

    /**
     * METHOD&enc(url without its query)&enc(sorted parameters), the parameters being the map's and
     * the url's own query parameters, each name and value encoded, sorted by name then value.
     */
    public static String getSignatureBaseString(String url, String method, Map<String, String> params) {
        String base = url;
        List<String> pairs = new ArrayList<String>();
        int query = url.indexOf('?');
        if (query >= 0) {
            base = url.substring(0, query);
            for (String part : url.substring(query + 1).split("&")) {
                if (part.length() == 0) {
                    continue;
                }
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                pairs.add(encode(decode(name)) + "=" + encode(decode(value)));
            }
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair);
        }
        return method.toUpperCase() + "&" + encode(normalizeUrl(base)) + "&" + encode(normalized.toString());
    }

    /** OAuth k1="enc(v1)", k2="enc(v2)", ... over every entry of the map. */
    public static String getAuthorizationHeader(Map<String, String> params) {
        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                header.append(", ");
            }
            first = false;
            header.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
        }
        return header.toString();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scheme and host in lower case, default ports dropped. */
    private static String normalizeUrl(String url) {
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        String scheme = url.substring(0, schemeEnd).toLowerCase();
        String authority = (pathStart < 0 ? url.substring(schemeEnd + 3) : url.substring(schemeEnd + 3, pathStart)).toLowerCase();
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        if ((scheme.equals("http") && authority.endsWith(":80")) || (scheme.equals("https") && authority.endsWith(":443"))) {
            authority = authority.substring(0, authority.lastIndexOf(':'));
        }
        return scheme + "://" + authority + path;
    }
}
