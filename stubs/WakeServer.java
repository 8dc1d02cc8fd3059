/*
 * Stand-in for the wake endpoint of the Orbitline server, which can't be had here. Written from
 * CallService's side of it: on loopback, on the port given on its command line, it answers
 * GET /wake?code=&ext=&name= with 200, logs each registration and keeps the stream open, writing
 * a line every second until the client goes away.
 *
 * Run: java stubs/WakeServer.java <port>, then save server=http://127.0.0.1:<port>/ in CallService.prefs.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class WakeServer {

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
  }

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/wake", ex -> {
      String query = ex.getRequestURI().getRawQuery();
      System.out.println("wake " + URLDecoder.decode(query == null ? "" : query, StandardCharsets.UTF_8));
      ex.sendResponseHeaders(200, 0);
      try (OutputStream out = ex.getResponseBody()) {
        while (true) {
          out.write(("ping " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
          Thread.sleep(1000);
        }
      } catch (IOException | InterruptedException gone) {
        ex.close();
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }
}
