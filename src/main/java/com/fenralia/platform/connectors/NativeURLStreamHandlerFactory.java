/*
 * Maps the lowercase protocols http and https to the native handler. Any other protocol gets null,
 * which leaves it to the JVM's default handlers. Off Windows, both entries hold null as well.
 */
package com.fenralia.platform.connectors;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

public class NativeURLStreamHandlerFactory implements URLStreamHandlerFactory {
    private static final Map<String, URLStreamHandler> handlerMap = newHandlerMap();

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return handlerMap.get(protocol);
    }

    private static Map<String, URLStreamHandler> newHandlerMap() {
        HashMap<String, URLStreamHandler> h = new HashMap<String, URLStreamHandler>();
        h.put("http", NativeHttpURLStreamHandler.getInstance());
        h.put("https", NativeHttpURLStreamHandler.getInstance());
        return h;
    }

}
