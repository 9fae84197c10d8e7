package com.fenralia.platform.connectors;

import com.fenralia.platform.connectors.impl.InternetHandle;
import com.fenralia.platform.connectors.wininet.WinInetCons;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Returns a stream handler that opens native HTTP connections, available only on Windows
 * (getInstance returns null on other platforms). Each connection gets a shared internet handle,
 * opened once per proxy and reused from a weak map. The handler also supplies each connection with
 * the port and secure flag it derives from the URL scheme.
 */
public class NativeHttpURLStreamHandler extends URLStreamHandler {

    private static final URLStreamHandler singleton =
            Platform.isWindows() ? new NativeHttpURLStreamHandler() : null;

    private final Map<Object, InternetHandle> handleMap = new WeakHashMap<Object, InternetHandle>();
    /**
     * Read only when a new internet handle is opened. Handles already cached keep the agent they
     * were opened with.
     */
    private String userAgent = "Java/WinInet";

    public static URLStreamHandler getInstance() {
        return singleton;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new NativeHttpURLConnection(this, u, p, handleFor(p));
    }

    protected int resolveRequestFlags(URL url) {
        // Only https URLs, of any case, get the secure flag. Every other scheme gets 0.
        return (isSecure(url)) ? WinInetCons.INTERNET_FLAG_SECURE : 0;
    }

    protected int resolvePort(URL url) {
        int port = url.getPort();
        if (port < 0) {
            if (isSecure(url)) {
                return WinInetCons.INTERNET_DEFAULT_HTTPS_PORT;
            } else {
                return WinInetCons.INTERNET_DEFAULT_HTTP_PORT;
            }
        }
        return port;
    }

    protected boolean isSecure(URL url) {
        return "HTTPS".equalsIgnoreCase(url.getProtocol());
    }

    private InternetHandle handleFor(Proxy proxy) throws IOException {
        // With no proxy, the handler itself is the key, so every proxy-less connection shares one
        // handle. Weak keys let a handle entry go once its Proxy object is no longer referenced.
        Object key = (proxy != null) ? proxy : this;
        // The lookup and the open happen under one lock, so concurrent callers with the same key
        // get a single handle.
        synchronized (handleMap) {
            InternetHandle handle = handleMap.get(key);
            if (handle != null) {
                return handle;
            }
            // A null proxy uses the preconfigured settings, DIRECT bypasses any proxy, HTTP names
            // an explicit proxy, and any other proxy type is rejected.
            int accessType = WinInetCons.INTERNET_OPEN_TYPE_PRECONFIG;
            String proxyName = null;
            if (proxy != null) {
                switch (proxy.type()) {
                    case DIRECT:
                        accessType = WinInetCons.INTERNET_OPEN_TYPE_DIRECT;
                        break;
                    case HTTP:
                        accessType = WinInetCons.INTERNET_OPEN_TYPE_PROXY;
                        proxyName = getProxyName(proxy.address());
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            handle = InternetHandle.open(getUserAgent(), accessType, proxyName, null, 0);
            handleMap.put(key, handle);
            return handle;
        }
    }

    private String getProxyName(SocketAddress socketAddress) {
        // Assumes the address is an InetSocketAddress. An unresolved address is named by host
        // name, a resolved one by its IP literal, each followed by :port.
        InetSocketAddress inetAddress = (InetSocketAddress) socketAddress;
        if (inetAddress.isUnresolved()) {
            return inetAddress.getHostName() + ":" + inetAddress.getPort();
        } else {
            return inetAddress.getAddress().getHostAddress() + ":" + inetAddress.getPort();
        }
    }
}
