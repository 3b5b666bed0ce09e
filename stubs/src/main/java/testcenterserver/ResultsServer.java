// Stand-in for the results server (it can't be had here): an HTTP server on this machine's loopback
// address. GET /upload/hello answers 200 for the configured upload token ("Authorization: Token <t>")
// and 401 otherwise; POST /upload/v1/import takes the multipart import (name, result[],
// attachment[], label[], batch), stores its files under <dir>/<project>/<batch>/<import number>/ and
// answers with the batch's URL, which lists what was stored.
// Start: settings testcenter.port (0 picks a free port), testcenter.token and testcenter.dir.
package testcenterserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ResultsServer {
    private static final String LABELS_FILE = "labels.txt";
    private final HttpServer http;
    private final String token;
    private final Path storage;

    public ResultsServer(int port, String token, File storage) throws IOException {
        this.token = token;
        this.storage = storage.toPath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/upload/hello", this::hello);
        http.createContext("/upload/v1/import", this::importResults);
        http.createContext("/batch/", this::listBatch);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private boolean authorized(HttpExchange exchange) {
        return ("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void hello(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            answer(exchange, 200, "text/plain", "hello\n");
        } else {
            answer(exchange, 401, "text/plain", "invalid upload token\n");
        }
    }

    private synchronized void importResults(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "POST only\n");
            return;
        }
        if (!authorized(exchange)) {
            answer(exchange, 401, "text/plain", "invalid upload token\n");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> labels = new ArrayList<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        try {
            FileItemIterator items = new FileUpload().getItemIterator(new ExchangeContext(exchange));
            while (items.hasNext()) {
                FileItemStream item = items.next();
                try (InputStream in = item.openStream()) {
                    if (item.isFormField() && item.getFieldName().equals("label[]")) {
                        labels.add(Streams.asString(in, "UTF-8"));
                    } else if (item.isFormField()) {
                        fields.put(item.getFieldName(), Streams.asString(in, "UTF-8"));
                    } else {
                        String kind = item.getFieldName().equals("result[]") ? "result" : "attachment";
                        files.put(kind + "/" + new File(item.getName()).getName(), in.readAllBytes());
                    }
                }
            }
        } catch (FileUploadException e) {
            answer(exchange, 400, "text/plain", "bad multipart body: " + e.getMessage() + "\n");
            return;
        }
        String project = fields.get("name");
        String batch = fields.get("batch");
        if (project == null || batch == null || !files.keySet().stream().anyMatch(f -> f.startsWith("result/"))) {
            answer(exchange, 400, "text/plain", "name, batch and at least one result[] are needed\n");
            return;
        }
        String batchPath = encode(project) + "/" + encode(batch);
        Path batchDir = storage.resolve(batchPath);
        Files.createDirectories(batchDir);
        Path importDir;
        try (Stream<Path> imports = Files.list(batchDir)) {
            importDir = batchDir.resolve(String.valueOf(imports.count() + 1));
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Path target = importDir.resolve(file.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, file.getValue());
        }
        Files.write(importDir.resolve(LABELS_FILE), labels);
        String batchUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/batch/" + batchPath;
        answer(exchange, 200, "application/json", "{\"imports\":[{\"batch\":\"" + batchUrl + "\"}]}");
    }

    private void listBatch(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getRawPath().substring("/batch/".length()).split("/");
        Path batchDir = segments.length == 2 ? storage.resolve(segments[0]).resolve(segments[1]) : null;
        if (batchDir == null || !Files.isDirectory(batchDir)) {
            answer(exchange, 404, "text/plain", "no such batch\n");
            return;
        }
        StringBuilder listing = new StringBuilder();
        listing.append("project: ").append(URLDecoder.decode(segments[0], StandardCharsets.UTF_8)).append('\n');
        listing.append("batch: ").append(URLDecoder.decode(segments[1], StandardCharsets.UTF_8)).append('\n');
        try (Stream<Path> stored = Files.walk(batchDir)) {
            for (Path file : (Iterable<Path>) stored.filter(Files::isRegularFile).sorted()::iterator) {
                String name = batchDir.relativize(file).toString().replace(File.separatorChar, '/');
                listing.append(name).append(": ");
                if (file.getFileName().toString().equals(LABELS_FILE) && name.split("/").length == 2) {
                    listing.append(String.join(", ", Files.readAllLines(file))).append('\n');
                } else {
                    listing.append(Files.size(file)).append(" bytes\n");
                }
            }
        }
        answer(exchange, 200, "text/plain", listing.toString());
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /** The request as the multipart parser reads it. */
    private static class ExchangeContext implements RequestContext {
        private final HttpExchange exchange;

        ExchangeContext(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String getCharacterEncoding() {
            return "UTF-8";
        }

        public String getContentType() {
            return exchange.getRequestHeaders().getFirst("Content-Type");
        }

        public int getContentLength() {
            String length = exchange.getRequestHeaders().getFirst("Content-Length");
            return length != null ? Integer.parseInt(length) : -1;
        }

        public InputStream getInputStream() {
            return exchange.getRequestBody();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("testcenter.port", 8800);
        String token = System.getProperty("testcenter.token", "token");
        File dir = new File(System.getProperty("testcenter.dir",
                new File(System.getProperty("java.io.tmpdir"), "testcenter-results").getPath()));
        ResultsServer server = new ResultsServer(port, token, dir);
        System.out.println("Results server at http://localhost:" + server.getPort() + "/ storing in " + dir);
    }
}
