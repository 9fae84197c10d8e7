/*
 * Builds URLs bound to the native stream handler, so that their openConnection goes through it. An
 * existing URL is rebuilt from its external form, and a null proxy falls back to the overload
 * without a proxy.
 */
package com.fenralia.platform.connectors;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class NativeURL {
    public static URL newURL(String spec) throws MalformedURLException {
        return newURL(null, spec);
    }

    public static URL newURL(URL context, String spec) throws MalformedURLException {
        return new URL(context, spec, NativeHttpURLStreamHandler.getInstance());
    }

    public static URL newURL(URL url) throws MalformedURLException {
        return newURL(url.toExternalForm());
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return newURL(url).openConnection();
    }

    public static URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URL newURL = newURL(url);
        if (proxy == null) {
            return newURL.openConnection();
        } else {
            return newURL.openConnection(proxy);
        }
    }
}
