// Stand-in for the privacy notice's geo server, an outside server that can't be had: a small HTTP
// server on loopback. GET /geo.php answers 1 when the caller is outside the EU and 0 inside. Every
// caller here comes from loopback, so the caller's country is given when the server starts.
// Start it with: java -cp target/classes privacyserver.GeoServer PORT COUNTRY
package privacyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class GeoServer {
    private static final String EU = "AT BE BG HR CY CZ DK EE FI FR GF PF TF DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE GB";
    private final HttpServer server;

    public GeoServer(int port, String country) throws IOException {
        final byte[] answer = (Arrays.asList(EU.split(" ")).contains(country.toUpperCase()) ? "0" : "1").getBytes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geo.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port, as the setting privacy.server takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("geo server on " + new GeoServer(Integer.parseInt(args[0]), args[1]).address());
    }
}
