// A stand-in for the EDART application server, and nothing more: it answers the download and upload
// servlets that the client posts to, so that both commands can run here end to end.
// Start: java stubs/EdartServer.java [port] [folder]   (port 8080 and folder "uploads" by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class EdartServer {
    private static final String DOWNLOAD = "com.symerix.xml.download.edart.EdartXMLDownload";
    private static final String XML_UPLOAD = "com.symerix.xml.upload.edart.EDartXMLUpload";
    private static final String HYDRO_UPLOAD = "com.symerix.xml.upload.edart.EDartHydroUpload";

    private static File folder;

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = new File(args.length > 1 ? args[1] : "uploads");
        folder.mkdirs();
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", EdartServer::handle);
        server.start();
        System.out.println("EDART stand-in on http://localhost:" + port + ", uploads into " + folder.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String servlet = path.substring(path.lastIndexOf('/') + 1);
        final String base = path.substring(0, path.lastIndexOf('/') + 1);
        final byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            if (servlet.equals(DOWNLOAD) && (base.equals("/j2ee/servlet/") || base.equals("/edart/download/"))) {
                answer = download(new String(body, StandardCharsets.UTF_8));
            } else if ((servlet.equals(XML_UPLOAD) || servlet.equals(HYDRO_UPLOAD))
                    && (base.equals("/j2ee/servlet/") || base.equals("/edart/upload/"))) {
                answer = upload(servlet, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
        }
        final byte[] bytes = (answer == null ? "Not found: " + path : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String download(String form) {
        final Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                final String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return "<download type=\"" + escape(fields.get("downloadtype")) + "\">\n" + xmlFields(fields) + "</download>\n";
    }

    private static String upload(String servlet, String contentType, byte[] body) throws IOException {
        // Parts are cut on the boundary in ISO-8859-1, which maps every byte to one char and back
        final String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        int fileSize = 0;
        int start = text.indexOf(boundary);
        while (start >= 0 && !text.startsWith("--", start + boundary.length())) {
            final int headersEnd = text.indexOf("\r\n\r\n", start);
            final int end = text.indexOf("\r\n" + boundary, headersEnd);
            final String headers = text.substring(start, headersEnd);
            final byte[] content = text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            final String name = attribute(headers, "name");
            if ("FILE".equals(name)) {
                fileName = new File(attribute(headers, "filename")).getName();
                fileSize = content.length;
                Files.write(new File(folder, fileName).toPath(), content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end + 2;
        }
        return "<upload servlet=\"" + servlet + "\">\n  <file name=\"" + escape(fileName) + "\" bytes=\"" + fileSize + "\"/>\n"
                + xmlFields(fields) + "</upload>\n";
    }

    private static String attribute(String headers, String attribute) {
        final int at = headers.indexOf(" " + attribute + "=\"");
        return at < 0 ? null : headers.substring(at + attribute.length() + 3, headers.indexOf('"', at + attribute.length() + 3));
    }

    private static String xmlFields(Map<String, String> fields) {
        final StringBuilder xml = new StringBuilder();
        fields.forEach((name, value) -> xml.append("  <field name=\"").append(escape(name)).append("\">").append(escape(value)).append("</field>\n"));
        return xml.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
