import javax.microedition.io.HttpConnection;

/**
 * How RequestThread reaches the mall's server: a request is the body of an HTTP POST to setting 1.
 */
final class ServerConfig {
    String method = HttpConnection.POST;
    String contentType = "text/plain; charset=UTF-8";
    String encoding = "UTF-8";
}
