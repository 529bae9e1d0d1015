// Stand-in routing for tests and the start: sends the hosts that the code names (the app's server
// setting, Beltatro's API, Google's userinfo, Facebook's Graph, onboarding's sample art) to
// StubServer on this machine.
package stub.server;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HostRouting {
    /** The app's server setting (string resource api_url) names this host. */
    public static final String APP_HOST = "localhost:8765";

    private static URL plainHttp;
    private static URL plainHttps;

    /** Installs the routing once per JVM; later calls find it in place. */
    public static synchronized void install() {
        if (System.getProperty("pov.stub.routing") != null) return;
        try {
            // Made before the factory is set, so both keep the JDK's own handlers.
            plainHttp = new URL("http://127.0.0.1/");
            plainHttps = new URL("https://127.0.0.1/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) || "https".equals(protocol) ? new Handler() : null);
        System.setProperty("pov.stub.routing", "on");
    }

    /** Where a URL goes: a path on the stub server, or null to leave it as it is. */
    static String route(URL u) {
        String host = u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + u.getPort();
        String file = u.getFile().isEmpty() ? "/" : u.getFile();
        switch (host) {
            case APP_HOST:
            case "pov.example": return file;
            case "api.beltatro.com": return "/beltatro" + file;
            case "www.googleapis.com": return "/google" + file;
            case "graph.facebook.com": return "/facebook" + file;
            default: return null;
        }
    }

    private static class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String path = route(u);
            if (path == null) {
                return new URL("https".equals(u.getProtocol()) ? plainHttps : plainHttp, u.toString()).openConnection();
            }
            String port = System.getProperty("pov.stub.port");
            return SignInHosts.androidLike((java.net.HttpURLConnection) new URL(plainHttp, "http://127.0.0.1:" + port + path).openConnection());
        }
    }
}
