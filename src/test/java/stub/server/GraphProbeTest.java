package stub.server;

import com.facebook.*;
import com.facebook.model.GraphUser;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.net.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GraphProbeTest {
    @Test
    public void me() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SignInHosts.register(server);
        server.createContext("/", ex -> { System.out.println("OTHER " + ex.getRequestMethod() + " " + ex.getRequestURI()); ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        int port = server.getAddress().getPort();
        URL plain = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws java.io.IOException {
                System.out.println("OPEN " + u);
                String path = u.getHost().equals("graph.facebook.com") ? "/facebook" + u.getFile() : "/x" + u.getFile();
                return SignInHosts.androidLike((HttpURLConnection) new URL(plain, "http://127.0.0.1:" + port + path).openConnection());
            }
        } : null);
        String token = "CAA" + Base64.getUrlEncoder().withoutPadding().encodeToString("email=jane.doe@example.com&gender=female".getBytes());
        Session s = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("12345").build();
        s.open(AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);
        Response r = Request.executeAndWait(new Request(s, "/me"));
        System.out.println("RESP " + r);
        GraphUser me = r.getGraphObjectAs(GraphUser.class);
        System.out.println("ME " + me.getName() + " " + me.getId() + " " + me.getProperty("email") + " " + me.getProperty("gender"));
        Response bad = Request.executeAndWait(new Request(new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("12345").build(), "/me"));
        System.out.println("BAD " + bad);
        RequestBatch b = new RequestBatch(new Request(s, "/me"), new Request(s, "/me"));
        System.out.println("BATCH " + Request.executeBatchAndWait(b));
    }
}
