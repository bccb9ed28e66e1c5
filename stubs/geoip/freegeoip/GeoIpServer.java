// Stand-in for the geolocation server behind http://freegeoip.net/json/, which can't be had here:
// an HTTP server on 127.0.0.1 that answers GET /json/ with the caller's ip and the country_code and
// country_name that its table gives for that address, or 404. The app reaches it as its HTTP proxy.
package freegeoip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public class GeoIpServer {
    private final HttpServer m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public GeoIpServer(Map<String, String[]> table) throws IOException {
        m_Server.createContext("/json/", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String[] country = table.get(ip);
            // Only ip, country_code and country_name are sent, while the real freegeoip reply also
            // carried region, city, time zone and coordinates.
            byte[] body = country == null ? new byte[0] : String.format(
                    "{\"ip\":\"%s\",\"country_code\":\"%s\",\"country_name\":\"%s\"}", ip, country[0], country[1]).getBytes("UTF-8");
            exchange.sendResponseHeaders(country == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_Server.start();
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    public void stop() {
        m_Server.stop(0);
    }
}
