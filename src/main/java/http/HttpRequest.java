/*
 * Wraps one HTTP exchange over MIDP's HttpConnection. A request object carries the URL, method,
 * optional body and headers, and execute opens the connection, sends the headers and then the
 * body, and collects the status, the content type and, for a 200 answer only, the whole body into
 * an HttpResponse. urlEncode builds the form values that callers join into request bodies. The
 * connection is closed on every path out of execute, including when a step throws.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request over MIDP's HttpConnection.
 */
public class HttpRequest {
    private String url;
    private String method;
    private byte[] body;
    private Hashtable headers;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    /**
     * A form value in application/x-www-form-urlencoded form: UTF-8 bytes, letters and digits kept,
     * every other byte as %XX.
     */
    public static String urlEncode(String value) {
        StringBuffer sb = new StringBuffer();
        try {
            // String.valueOf turns a null value into the text "null" instead of failing.
            byte[] bytes = String.valueOf(value).getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns Java's signed byte into 0..255, so a UTF-8 byte such as 0xE4
                // becomes %E4 and not a negative number.
                int b = bytes[i] & 0xff;
                if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
                    sb.append((char) b);
                } else {
                    // Or-ing with 0x100 forces three hex digits, so substring(1) keeps exactly two
                    // and the leading zero survives: byte 0x0A gives "10a", then "0A", so a
                    // newline becomes %0A; a space becomes %20.
                    sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return sb.toString();
    }

    /**
     * Sends the request and reads the answer; the body is read only for a 200 answer.
     * timeouts is passed to Connector.open (the connection mode the callers switch after a failure);
     * the last argument is not used.
     */
    public static HttpResponse execute(HttpRequest request, boolean timeouts, String unused) throws Exception {
        // The boolean is Connector.open's flag asking for timeout exceptions.
        HttpConnection conn = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, timeouts);
        try {
            conn.setRequestMethod(request.method);
            // Headers must be set before the output stream is opened, while the connection is
            // still in setup state.
            if (request.headers != null) {
                for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    conn.setRequestProperty(key, (String) request.headers.get(key));
                }
            }
            if (request.body != null) {
                conn.setRequestProperty("Content-Length", String.valueOf(request.body.length));
                OutputStream out = conn.openOutputStream();
                out.write(request.body);
                out.close();
            }
            HttpResponse response = new HttpResponse();
            // Asking for the response code sends the request; after this no request property can
            // be changed.
            response.responseCode = conn.getResponseCode();
            response.contentType = conn.getType();
            // For any other status, data stays null, so callers check the code before using
            // getData.
            if (response.responseCode == HttpConnection.HTTP_OK) {
                InputStream in = conn.openInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // The loop ends when read returns 0 or -1.
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                in.close();
                response.data = data.toByteArray();
            }
            return response;
        } finally {
            conn.close();
        }
    }
}
