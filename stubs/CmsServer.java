// Stands in for the CMS server, which can't be had here: answers GET /NEWCMS/getOptions.php?identity=<id>
// with the file <folder>/<id>.xml as it is stored, or 404 when there is no such file.
// Start: java stubs/CmsServer.java <port> <folder>

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CmsServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/NEWCMS/getOptions.php", exchange -> {
            Path options = null;
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("identity=")) {
                    options = folder.resolve(pair.substring("identity=".length()) + ".xml");
                }
            }
            if (options != null && Files.isRegularFile(options)) {
                byte[] body = Files.readAllBytes(options);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
