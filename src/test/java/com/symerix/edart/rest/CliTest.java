/*
 * Runs Cli.main end to end against a real HTTP or HTTPS server on a free loopback port, and checks
 * what each command sends and prints. start installs one handler for every path. It records the
 * request path, Content-Type and body in fields and always replies with ANSWER. run sends
 * System.out to a UTF-8 buffer so the printed text can be compared. tearDown restores stdout and
 * stops the server after each test. part picks one named field out of the recorded multipart body.
 */
package com.symerix.edart.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.beust.jcommander.ParameterException;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CliTest {
    /**
     * The non-ASCII character makes any lossy decoding show up, because the handler sends the
     * answer as UTF-8 and the tests read both the printed text and the saved file as UTF-8.
     */
    private static final String ANSWER = "<answer>made up, caf\u00e9</answer>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Taken when the instance is created, before any test calls run, so tearDown can restore the
     * real stdout.
     */
    private final PrintStream stdout = System.out;
    private HttpServer server;
    /**
     * The handler writes these before it sends its response, so once run returns they describe the
     * latest request only.
     */
    private String path;
    private String contentType;
    private String body;

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Stays null in tests that never call start, such as the usage and missing-file tests.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadPostsTheFormToTheLocalServletAndPrintsTheAnswer() throws Exception {
        final int port = start(HttpServer.create());
        final File output = new File(temp.getRoot(), "answer.xml");
        final String printed = run("download", "-url=http://localhost:" + port, "-username=joe", "-password=secret", "-supercompany=Acme",
                "-type=orders", "-period=2026-12", "-o=" + output);
        assertEquals("/edart/download/com.symerix.xml.download.edart.EdartXMLDownload", path);
        // The form sends the fields in this order, and -type travels as downloadtype.
        assertEquals("username=joe&password=secret&supercompany=Acme&downloadtype=orders&period=2026-12", body);
        // The printed answer ends with a line separator, while the -o file holds the answer's
        // bytes exactly.
        assertEquals(ANSWER + System.lineSeparator(), printed);
        assertEquals(ANSWER, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadPostsTheFileToTheServletOfItsType() throws Exception {
        final int port = start(HttpServer.create());
        final File source = temp.newFile("levels.bin");
        final byte[] bytes = {0, 1, (byte) 0xff, '\r', '\n', 'x'};
        Files.write(source.toPath(), bytes);
        final String url = "-url=http://127.0.0.1:" + port;

        final String printed = run("upload", url, "-username=joe", "-password=secret", "-type=hydro", "-source=" + source);
        assertEquals("/j2ee/servlet/com.symerix.xml.upload.edart.EDartHydroUpload", path);
        assertTrue(contentType.startsWith("multipart/form-data"));
        assertEquals("joe", part("username"));
        assertEquals("secret", part("password"));
        assertEquals("hydro", part("type"));
        assertTrue(body.contains("; name=\"FILE\"; filename=\"levels.bin\""));
        // The handler decodes the body as ISO-8859-1 and this side encodes the bytes the same way,
        // so 0xff, CR and LF must arrive unchanged.
        assertEquals(new String(bytes, StandardCharsets.ISO_8859_1), part("FILE"));
        assertEquals(ANSWER + System.lineSeparator(), printed);

        // Without -type the generic XML upload servlet is used and no type part is sent.
        run("upload", url, "-username=joe", "-password=secret", "-source=" + source);
        assertEquals("/j2ee/servlet/com.symerix.xml.upload.edart.EDartXMLUpload", path);
        assertFalse(body.contains("name=\"type\""));

        final File output = new File(temp.getRoot(), "answer.xml");
        // The /localhost/ path on the URL is not kept: the request still goes to /j2ee/servlet/,
        // and -o still receives the answer.
        run("upload", url + "/localhost/", "-username=joe", "-password=secret", "-source=" + source, "-o=" + output);
        assertEquals("/j2ee/servlet/com.symerix.xml.upload.edart.EDartXMLUpload", path);
        assertEquals(ANSWER, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void noCommandPrintsTheUsageOfBoth() throws Exception {
        final String printed = run();
        assertTrue(printed.contains("Usage: download"));
        assertTrue(printed.contains("Usage: upload"));
    }

    @Test
    public void uploadOfAMissingFileFails() {
        final File missing = new File(temp.getRoot(), "missing.xml");
        // No server is started here, so the ParameterException comes from checking -source, and
        // its message gives the absolute path.
        final ParameterException e = assertThrows(ParameterException.class,
                () -> run("upload", "-url=http://localhost:1", "-username=joe", "-password=secret", "-source=" + missing));
        assertEquals("File not found: " + missing.getAbsolutePath(), e.getMessage());
    }

    @Test
    public void onlyALocalUrlTrustsASelfSignedCertificate() throws Exception {
        // Loads the server key from the test resource so the HTTPS server can present a
        // certificate for localhost.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null trust manager and a null random source select the defaults; only the server side
        // needs keys.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer httpsServer = HttpsServer.create();
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        final int port = start(httpsServer);

        // Succeeds only if the client accepts this self-signed certificate when the host is
        // localhost.
        assertEquals(ANSWER + System.lineSeparator(), run("download", "-url=https://localhost:" + port, "-username=joe", "-password=secret", "-type=orders"));
        assertThrows(SSLException.class, () -> run("download", "-url=https://127.0.0.1:" + port, "-username=joe", "-password=secret", "-type=orders"));
        assertThrows(SSLException.class, () -> run("download", "-url=https://127.0.0.1:" + port + "/localhost/", "-username=joe", "-password=secret", "-type=orders"));
    }

    private int start(HttpServer created) throws Exception {
        server = created;
        // Port 0 lets the OS choose a free port, which getAddress then reports. A backlog of 0
        // uses the system default.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to exactly one char, which part and the byte comparison
            // rely on.
            body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            final byte[] answer = ANSWER.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not from the char count, because the é takes
            // two bytes.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private String run(String... args) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep the é intact when the buffer is decoded back.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Cli.main(args);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String part(String name) {
        // For "username" this finds the text ; name="username", then the blank line that ends that
        // part's headers, and skips its 4 chars. The value runs up to the CRLF that comes before
        // the next boundary. If the name is missing, the first indexOf returns -1 and the search
        // starts at the beginning of the body.
        final int start = body.indexOf("\r\n\r\n", body.indexOf("; name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }
}
