package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reason.ReasonCodes;

/**
 * Stand-in for the object storage and validation servers. PUT /bucket/key stores the bytes under
 * folder/bucket/key (the bucket folder must exist); a POST of the validation JSON answers
 * {"status","msg"}: VERIFY when every voice file id named was stored, else Z1003 with the missing
 * id. Screen videos are uploaded after the validation, so their ids are not checked.
 * Run: port folder.
 */
public class StandInServer {
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod())) {
                File file = new File(folder, path);
                if (file.getParentFile().isDirectory()) {
                    Files.write(file.toPath(), body);
                    answer(exchange, 200, "");
                } else {
                    answer(exchange, 404, "NoSuchBucket");
                }
                return;
            }
            String status = ReasonCodes.Codes.VERIFY;
            String msg = "";
            Matcher voice = Pattern.compile("\"voiceAudioFileIds\":\\[([^\\]]*)]").matcher(new String(body, StandardCharsets.UTF_8).replace("\\/", "/"));
            Matcher ids = Pattern.compile("\"(/[^\"]+)\"").matcher(voice.find() ? voice.group(1) : "");
            while (ids.find()) {
                if (!new File(folder, ids.group(1)).isFile()) {
                    status = "Z1003";
                    msg = ids.group(1);
                }
            }
            answer(exchange, 200, "{\"status\":\"" + status + "\",\"msg\":\"" + msg + "\"}");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on port " + args[0]);
    }
}
