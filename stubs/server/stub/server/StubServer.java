// Stand-in for the app's server and the sign-in services: one plain com.sun.net.httpserver server on
// this machine, state in memory. Tests and the start call start(); HostRouting sends the hosts the
// code names here.
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StubServer {
    private static HttpServer server;

    /** Starts the server once per JVM (any class loader) and routes the named hosts to it. */
    public static synchronized int start() {
        String running = System.getProperty("pov.stub.port");
        if (running != null) return Integer.parseInt(running);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PovApi.register(server);
        BeltatroService.register(server);
        SignInHosts.register(server);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("pov.stub.port", String.valueOf(port));
        HostRouting.install();
        return port;
    }
}
