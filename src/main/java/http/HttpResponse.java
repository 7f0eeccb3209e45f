package http;

/**
 * The answer to one {@link HttpRequest}: status code, content type and body.
 */
public class HttpResponse {
    int responseCode;
    String contentType;
    byte[] data;

    public int getResponseCode() {
        return responseCode;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
