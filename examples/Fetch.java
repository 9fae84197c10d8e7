/*
 * Opens the URL given as the first argument through NativeURL and prints the status code and
 * message, then each header field with its value list, a blank line, and the body copied to
 * standard output in 8192-byte chunks.
 */
import com.fenralia.platform.connectors.NativeURL;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Fetches the URL given as the argument: status line, header fields, then the body.
 */
public class Fetch {
    public static void main(String[] args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) NativeURL.openConnection(new URL(args[0]));
        System.out.println(connection.getResponseCode() + " " + connection.getResponseMessage());
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            System.out.println(field.getKey() + ": " + field.getValue());
        }
        System.out.println();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[8192];
        // Any read result below 1 ends the copy, so a read of 0 stops it as well as -1.
        for (int n; (n = in.read(buffer)) > 0;) {
            System.out.write(buffer, 0, n);
        }
        System.out.flush();
    }
}
