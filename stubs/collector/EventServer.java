// Stand-in for the analytics collector: prints each batch it is sent and answers 200.
// Run: java stubs/collector/EventServer.java PORT   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EventServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + "  X-Batch-Id: " + exchange.getRequestHeaders().getFirst("X-Batch-Id"));
            System.out.println(body);
            System.out.println();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port + "/");
    }
}
