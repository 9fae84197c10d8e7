package com.fenralia.platform.connectors.impl;

import com.fenralia.platform.connectors.wininet.User32;
import com.fenralia.platform.connectors.wininet.WinInetCons;
import com.fenralia.platform.connectors.wininet.WinInetErr;
import com.fenralia.platform.connectors.wininet.WinInetUtil;

import java.io.IOException;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Handles both platform-specific and WinInet-specific authentication
 * 
 */
public abstract class NativeAuthenticator {

    /**
     * An instance of the dialog implementation
     */
    private static final NativeAuthenticator dialog = new DialogAuthenticator();

    /**
     * An instance of the Java implementation
     */
    private static final NativeAuthenticator java = new JavaAuthenticator();

    /**
     * Both instances are shared by every caller. The Java one keeps cached credentials across all
     * requests that use it.
     */
    public static NativeAuthenticator getInstance(boolean allowUserInteraction) {
        return allowUserInteraction ? dialog : java;
    }

    /**
     * Negotiate platform-specific authentication
     */
    public abstract boolean authenticate(RequestHandle hRequest, URL url,
            RequestorType requestorType) throws IOException;

    /**
     * Apply WinInet-specific authentication
     */
    public abstract void applyAuthorization(RequestHandle handle, URL url)
            throws IOException;

    /**
     * Authentication through the system login dialog on
     * ERROR_INTERNET_INCORRECT_PASSWORD.
     */
    static class DialogAuthenticator extends NativeAuthenticator {

        @Override
        public boolean authenticate(RequestHandle hRequest, URL url,
                RequestorType requestorType) throws IOException {
            // Show the dialog for ERROR_INTERNET_INCORRECT_PASSWORD;
            // ERROR_INTERNET_FORCE_RETRY means the request should be
            // sent again
            int dwFlags = WinInetCons.FLAGS_ERROR_UI_FILTER_FOR_ERRORS
                    | WinInetCons.FLAGS_ERROR_UI_FLAGS_CHANGE_OPTIONS
                    | WinInetCons.FLAGS_ERROR_UI_FLAGS_GENERATE_DATA;
            return hRequest.errorDlg(
                    User32.INSTANCE.GetDesktopWindow(),
                    WinInetErr.ERROR_INTERNET_INCORRECT_PASSWORD, dwFlags,
                    null) == WinInetErr.ERROR_INTERNET_FORCE_RETRY;
        }

        @Override
        public void applyAuthorization(RequestHandle handle, URL url) {
            // Nothing to do here, this platform-specific implementation does
            // everything
        }
    }

    /**
     * Authentication through the Java API
     */
    static class JavaAuthenticator extends NativeAuthenticator {

        /**
         * Current proxy password, or null
         */
        private PasswordAuthentication proxy;

        /**
         * Current server password, or null
         */
        private PasswordAuthentication server;

        /**
         * URL whose server gave the current server password, or null
         */
        private URL serverUrl;

        @Override
        public boolean authenticate(RequestHandle hRequest, URL url,
                RequestorType requestorType) throws IOException {
            // Ask for new authorizations
            PasswordAuthentication authorization = request(hRequest, url, requestorType);
            // Null when no Authenticator supplied credentials; the request is not retried.
            if (authorization == null) {
                // No point in trying again
                return false;
            }

            // Apply and cache the authorization
            apply(hRequest, requestorType, authorization);
            // Cached only after apply() succeeded, since apply() throws before this point.
            if (requestorType.equals(RequestorType.PROXY)) {
                this.proxy = authorization;
            } else {
                this.server = authorization;
                this.serverUrl = url;
            }

            // Login is understood
            return true;
        }

        @Override
        public void applyAuthorization(RequestHandle handle, URL url)
                throws IOException {
            // Replays cached credentials on every new request, proxy before server; the server
            // password only to the protocol, host and port that it was given for.
            if (proxy != null) {
                apply(handle, RequestorType.PROXY, proxy);
            }
            if (server != null && url.getProtocol().equals(serverUrl.getProtocol())
                    && url.getHost().equalsIgnoreCase(serverUrl.getHost())
                    && url.getPort() == serverUrl.getPort()) {
                apply(handle, RequestorType.SERVER, server);
            }
        }

        /**
         * Query the authorizations
         */
        private PasswordAuthentication request(RequestHandle hRequest,
                URL url, RequestorType requestorType) throws IOException {
            int dwInfoLevel;
            if (requestorType.equals(RequestorType.PROXY)) {
                dwInfoLevel = WinInetCons.HTTP_QUERY_PROXY_AUTHENTICATE;
            } else {
                dwInfoLevel = WinInetCons.HTTP_QUERY_WWW_AUTHENTICATE;
            }
            return requestPasswordAuthentication(url,
                    hRequest.httpQueryInfoString(dwInfoLevel), requestorType);
        }

        /**
         * Saves the authorizations
         */
        private void apply(RequestHandle hRequest,
                RequestorType requestorType,
                PasswordAuthentication authorization) throws IOException {
            int usernameOption;
            int passwordOption;
            if (requestorType.equals(RequestorType.PROXY)) {
                usernameOption = WinInetCons.INTERNET_OPTION_PROXY_USERNAME;
                passwordOption = WinInetCons.INTERNET_OPTION_PROXY_PASSWORD;
            } else {
                usernameOption = WinInetCons.INTERNET_OPTION_USERNAME;
                passwordOption = WinInetCons.INTERNET_OPTION_PASSWORD;
            }
            // The username is set before the password. If setting the password fails, the username
            // stays set.
            if (!hRequest.setOptionString(usernameOption,
                    authorization.getUserName())) {
                throw WinInetUtil.getLastErrorException();
            }
            if (!hRequest.setOptionString(passwordOption,
                    new String(authorization.getPassword()))) {
                throw WinInetUtil.getLastErrorException();
            }
        }
    }

    /**
     * Pass a WWW-Authenticate or Proxy-Authenticate header value to
     * Authenticator.requestPasswordAuthentication
     */
    public static PasswordAuthentication requestPasswordAuthentication(URL url,
            String field, RequestorType requestorType) throws IOException {
        // Parse the header to find the realm
        String prompt = null;
        String scheme = null;
        // A null or empty header leaves prompt and scheme null. A malformed header throws
        // ProtocolException from Authenticate.
        if (field != null && field.length() > 0) {
            Authenticate authenticate = new Authenticate(field);
            // Lower-case lookup works because Authenticate lower-cases every parameter name.
            prompt = authenticate.getParams().get("realm");
            scheme = authenticate.getScheme();
        }

        // The port is -1 when the URL has none; the address is passed as null.
        return Authenticator.requestPasswordAuthentication(url.getHost(), null,
                url.getPort(), url.getProtocol(), prompt, scheme, url,
                requestorType);
    }
}
