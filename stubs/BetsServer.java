/*
 * Stand-in for the bets server that StrangeFetcher posts to (POST login=..&pass=..), which can't be
 * had here. It answers from its own users and bets in the shape StrangeFetcher reads: the answer
 * starts with a 10-character <RESPONSE> tag, so the refusal and the licence word stand at chars 10
 * on and the ended licence's date at chars 30-40; a paid user gets the licence date as the only text,
 * then one MATCH element per bet. It is a sign-in and billing stand-in: every user is unpaid until a
 * test's own call to setPaid.
 *
 * Alone: java stubs/BetsServer.java <port> <bets file> [login:password:yyyy-MM-dd ...]
 * The bets file is tab-separated; its first line names the MATCH attributes, an empty value is left out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BetsServer {
    private final HttpServer mServer;
    // login -> password and licence date
    private final Map<String, String[]> mUsers = new ConcurrentHashMap<>();
    private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> mBets = new CopyOnWriteArrayList<>();

    public BetsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/nextgoal/strange.php", this::answer);
        mServer.start();
    }

    public void addUser(String login, String password, String licenceDate) {
        mUsers.put(login, new String[]{password, LocalDate.parse(licenceDate).toString()});
    }

    /** Billing: only a test's own call makes a user paid. */
    public void setPaid(String login, boolean paid) {
        if (paid) mPaid.add(login);
        else mPaid.remove(login);
    }

    public void addBet(Map<String, String> attributes) {
        mBets.add(attributes);
    }

    public void loadBets(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] names = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t");
            Map<String, String> bet = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++)
                if (!values[i].isEmpty()) bet.put(names[i], values[i]);
            if (!bet.isEmpty()) addBet(bet);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String login = form.get("login");
        String[] user = login == null ? null : mUsers.get(login);
        StringBuilder xml = new StringBuilder("<RESPONSE>");
        if (user == null || !user[0].equals(form.get("pass"))) {
            xml.append("Autorization Failed");
        } else if (!mPaid.contains(login)) {
            xml.append("License expired on: ").append(user[1]);
        } else {
            xml.append(user[1]).append("<MATCHES>");
            for (Map<String, String> bet : mBets) {
                xml.append("<MATCH");
                bet.forEach((name, value) -> xml.append(' ').append(name).append("=\"").append(escape(value)).append('"'));
                xml.append("/>");
            }
            xml.append("</MATCHES>");
        }
        byte[] bytes = xml.append("</RESPONSE>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        BetsServer server = new BetsServer(Integer.parseInt(args[0]));
        server.loadBets(Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 3);
            server.addUser(user[0], user[1], user[2]);
        }
        System.out.println("Bets server on 127.0.0.1:" + args[0] + ", " + server.mBets.size() + " bets");
    }
}
