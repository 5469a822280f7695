// A stand-in for the AI chat service, which these machines lack: run it with
// `java stubs/AiChatStub.java 8765`. It listens on 127.0.0.1 only and answers each POST with a
// reply computed from the conversation it received: its line and character counts and its last line.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class AiChatStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] lines = received.split("\n");
            String reply = "Received " + lines.length + " lines and " + received.length()
                    + " characters. Last line: " + lines[lines.length - 1];
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("AI chat stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
