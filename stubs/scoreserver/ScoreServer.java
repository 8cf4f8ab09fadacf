import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server, which is not part of this project. It keeps the
 * submitted scores in memory, and lists them per title, highest first, in the form that
 * Xonix.postForm reads. Run: java stubs/scoreserver/ScoreServer.java [port], by default 8765.
 */
public final class ScoreServer {
    private final List<String[]> scores = new ArrayList<String[]>(); // title, name, score

    public static HttpServer start(int port) throws IOException {
        final ScoreServer store = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> store.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("score server on http://localhost:" + port + "/scores");
    }

    // The body holds writeUTF strings: for c=ss version, name, title, "1", score; for c=s
    // version, "", title.
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getQuery();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readUTF();
        String name = in.readUTF();
        String title = in.readUTF();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();

        if ("c=ss".equals(command)) {
            in.readUTF();
            String score = in.readUTF();
            int value = Integer.parseInt(score);
            int i = 0;
            while (i < scores.size() && Integer.parseInt(scores.get(i)[2]) >= value) {
                i++;
            }
            scores.add(i, new String[] { title, name, score });
        } else {
            for (String[] entry : scores) {
                if (entry[0].equals(title)) {
                    answer.write((entry[1] + " " + entry[2] + "\n").getBytes("UTF-8"));
                }
            }
        }
        exchange.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
        OutputStream out = exchange.getResponseBody();
        answer.writeTo(out);
        out.close();
    }
}
