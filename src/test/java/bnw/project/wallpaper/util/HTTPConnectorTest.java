/*
 * Checks HTTPConnector against a real HttpServer on the loopback address. send returns the page's
 * body text: GET when no parameters are given, POST with the form-encoded parameters otherwise.
 * download copies the response bytes to a file, and encrypt_data maps a text to a fixed result. A
 * fresh server starts before each test and stops after it, and base holds the address the requests
 * go to.
 */
package bnw.project.wallpaper.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 10, against a server on 127.0.0.1 that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class HTTPConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so the tests never rely on a fixed port being free.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method and the request body inside <body>.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The method and body are padded with spaces and newlines inside the body tag. The
            // expected "GET" and "POST name=kim" match only if send keeps just the trimmed text
            // between the tags. A GET has an empty body, which leaves "GET " before trimming.
            byte[] page = ("<html><body>\n " + exchange.getRequestMethod() + " " + body + " \n</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/file.bin", exchange -> {
            // The zero byte in the middle checks that download passes raw bytes through unchanged.
            byte[] data = {1, 2, 3, 0, 42};
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendGetsWithoutParamsAndPostsWithThem() {
        assertEquals("GET", HTTPConnector.send(base + "/echo", null));

        RequestParams params = new RequestParams();
        params.put("name", "kim");
        assertEquals("POST name=kim", HTTPConnector.send(base + "/echo", params));
    }

    @Test
    public void sendGivesEmptyTextOnFailure() {
        // No context matches /missing, so the server answers 404, and send must turn that into an
        // empty string.
        assertEquals("", HTTPConnector.send(base + "/missing", null));
    }

    @Test
    public void downloadWritesTheFile() throws Exception {
        File target = new File(tmp.getRoot(), "file.bin");
        assertTrue(HTTPConnector.download(base + "/file.bin", target.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 0, 42}, Files.readAllBytes(target.toPath()));

        assertFalse(HTTPConnector.download(base + "/missing", new File(tmp.getRoot(), "other.bin").getPath()));
        // Both a 404 and a target whose parent folder does not exist must give false.
        assertFalse(HTTPConnector.download(base + "/file.bin", new File(tmp.getRoot(), "no/such/dir.bin").getPath()));
    }

    @Test
    public void encryptDataSubstitutesEachCharacter() {
        // The input and the expected output are both 11 characters, one out for each one in.
        assertEquals("nK%dNqvm%2w", HTTPConnector.encrypt_data("kim@x.com_1"));
    }
}
