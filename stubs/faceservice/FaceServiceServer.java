// Stand-in for the Face service: a plain HTTP server on 127.0.0.1 that answers POST /detect the
// way FaceServiceRestClient expects. It asks for a subscription key, decodes the picture, and
// gives one face whose landmarks are placed from the picture's size. No real detection is done.
// Start: java -cp target/classes faceservice.FaceServiceServer PORT
package faceservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

public class FaceServiceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/detect", FaceServiceServer::detect);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Face service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * This stub accepts any non-empty key and ignores the query's returnFaceId,
     * returnFaceLandmarks and returnFaceAttributes. Its answer always holds landmarks and never a
     * faceId or faceRectangle. The Face service, by contrast, checks the key and shapes its answer
     * by those parameters.
     */
    private static void detect(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error("BadRequest", "Only POST is answered."));
        } else if (key == null || key.isEmpty()) {
            answer(exchange, 401, error("Unspecified", "Access denied due to invalid subscription key."));
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            if (image == null) {
                answer(exchange, 400, error("InvalidImage", "Decoding error, image format unsupported."));
            } else {
                answer(exchange, 200, "[" + face(image.getWidth(), image.getHeight()) + "]");
            }
        }
    }

    /** One face laid out on the picture: eyes at 38% of the height, the mouth at 72%. */
    static String face(int w, int h) {
        return "{\"faceLandmarks\":{"
                + point("eyeLeftOuter", w * 0.22, h * 0.38) + ","
                + point("eyeLeftInner", w * 0.38, h * 0.38) + ","
                + point("eyeLeftTop", w * 0.30, h * 0.35) + ","
                + point("eyeLeftBottom", w * 0.30, h * 0.41) + ","
                + point("eyeRightInner", w * 0.62, h * 0.38) + ","
                + point("eyeRightOuter", w * 0.78, h * 0.38) + ","
                + point("eyeRightTop", w * 0.70, h * 0.35) + ","
                + point("eyeRightBottom", w * 0.70, h * 0.41) + ","
                + point("mouthLeft", w * 0.38, h * 0.72) + ","
                + point("mouthRight", w * 0.62, h * 0.72) + ","
                + point("upperLipTop", w * 0.50, h * 0.69) + ","
                + point("upperLipBottom", w * 0.50, h * 0.71) + ","
                + point("underLipTop", w * 0.50, h * 0.73) + ","
                + point("underLipBottom", w * 0.50, h * 0.76) + "}}";
    }

    private static String point(String name, double x, double y) {
        return String.format(Locale.ROOT, "\"%s\":{\"x\":%.1f,\"y\":%.1f}", name, x, y);
    }

    private static String error(String code, String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
