// Stand-in for the vendor's licence and update server, which can't be had here. It is not the
// real server: it refuses every licence key it is asked to activate or validate, and answers
// the latest version it was started with. Start it with: java stubs/VendorServer.java <latest version> <port>
// (port 0 picks a free one); it prints the port it listens on, on 127.0.0.1.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {

    public static void main(String[] args) throws Exception {
        String latestVersion = args[0];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "{\"error\":\"not found\"}";
            int status = 404;
            if(path.equals("/version")){
                body = "{\"version\":\"" + latestVersion + "\"}";
                status = 200;
            }
            else if(path.equals("/license/activate") || path.equals("/license/validate")){
                body = "{\"valid\":false}";
                status = 200;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("VendorServer listening on port " + server.getAddress().getPort() + ", latest version " + latestVersion);
    }
}
