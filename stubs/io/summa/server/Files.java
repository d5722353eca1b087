// Stand-in for the messenger's server, written from the client's calls: the HTTP file upload, download and avatars,
// and in place of a map renderer, which isn't rebuilt, one plain picture for every map preview.
package io.summa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The HTTP side, with the paths of the app's URL templates:
 * <ul>
 *   <li>POST /upload/{userId}/{sepa}: multipart/form-data part "Filedata"; 200 with the body exactly
 *   the decimal file id, 400 without the part or a logged-in session of that uid and sepa;</li>
 *   <li>GET /download/{userId}/{sepa}/{fileId}: the bytes with Content-Length, 404 if unknown;</li>
 *   <li>POST /avatar/{userId}/{sepa}: stores the picture, sets the user's image to
 *   /image/{fileId} on this server and tells the clients; 200 or 400;</li>
 *   <li>GET /image/{fileId}: the picture;</li>
 *   <li>GET /map?center={lat},{lng}: a plain green square PNG, the same for every center.</li>
 * </ul>
 * Files are kept in memory.
 */
class Files implements HttpHandler {

    private final SummaServer server;
    private final Map<Integer, Stored> files = new HashMap<>();

    private static class Stored {
        final byte[] bytes;
        final String type;

        Stored(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    Files(SummaServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String verb = exchange.getRequestMethod();
            if (verb.equals("POST") && path.length == 4 && (path[1].equals("upload") || path[1].equals("avatar"))) {
                upload(exchange, path[1].equals("avatar"), Integer.parseInt(path[2]), path[3]);
            } else if (verb.equals("GET") && path.length == 5 && path[1].equals("download")) {
                boolean loggedIn;
                synchronized (server.state) {
                    loggedIn = server.sessionUser(Integer.parseInt(path[2]), path[3]) != null;
                }
                if (loggedIn) {
                    serve(exchange, Integer.parseInt(path[4]));
                } else {
                    reply(exchange, 404, "");
                }
            } else if (verb.equals("GET") && path.length == 3 && path[1].equals("image")) {
                serve(exchange, Integer.parseInt(path[2]));
            } else if (verb.equals("GET") && path.length == 2 && path[1].equals("map")) {
                send(exchange, map());
            } else {
                reply(exchange, 404, "");
            }
        } catch (NumberFormatException e) {
            reply(exchange, 404, "");
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, boolean avatar, int uid, String sepa) throws IOException {
        Stored file = filedata(exchange);
        synchronized (server.state) {
            State.User user = server.sessionUser(uid, sepa);
            if (file == null || user == null) {
                reply(exchange, 400, "");
                return;
            }
            int id = server.state.nextId();
            files.put(id, file);
            if (avatar) {
                user.previousImage = user.image;
                user.image = "http://127.0.0.1:" + server.httpPort() + "/image/" + id;
                server.userChanged(user);
            }
            reply(exchange, 200, avatar ? "" : String.valueOf(id));
        }
    }

    private void serve(HttpExchange exchange, int id) throws IOException {
        Stored file;
        synchronized (server.state) {
            file = files.get(id);
        }
        if (file == null) {
            reply(exchange, 404, "");
            return;
        }
        send(exchange, file);
    }

    private static void send(HttpExchange exchange, Stored file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", file.type);
        // The client's progress divides by Content-Length; -1 sends "Content-Length: 0".
        exchange.sendResponseHeaders(200, file.bytes.length == 0 ? -1 : file.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.bytes);
        }
    }

    private static Stored map() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x8BC34A));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Stored(png.toByteArray(), "image/png");
    }

    /**
     * The part named "Filedata" of a multipart/form-data body, or null. The body is read as
     * ISO-8859-1 text so that string positions are byte positions.
     */
    private static Stored filedata(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int headStart = at + boundary.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd + 4);
            if (next < 0) {
                return null;
            }
            String type = "application/octet-stream";
            boolean isFiledata = false;
            for (String line : text.substring(headStart, headEnd).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:") && line.contains("name=\"Filedata\"")) {
                    isFiledata = true;
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (isFiledata) {
                return new Stored(Arrays.copyOfRange(body, headEnd + 4, next), type);
            }
            at = next + 2;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
