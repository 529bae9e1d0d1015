// Stand-in (to be filled): see StubServer.
package stub.server;

import com.sun.net.httpserver.HttpServer;

public class PovApi {
    static void register(HttpServer server) {
    }
}
