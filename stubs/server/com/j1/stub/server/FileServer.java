// Stands in for the backend's http file hosts (img-server.example, img.example, media.example, soa.app.example, ...):
// POST /upload/upload stores multipart files and answers their paths; GET /upload/read/<path> serves them. It answers
// absolute-form requests, so the JVM's http.proxyHost/http.proxyPort send every fixed host of the app here. Anything
// else (the H5 pages are the backend's web content, not rebuilt) is answered 404.
package com.j1.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FileServer {

    private final ServerSocket serverSocket;
    private final Path uploadDirectory;
    private final Path seedDirectory;
    private final AtomicInteger fileCounter = new AtomicInteger();

    /**
     * Stores uploads in uploadDirectory; reads fall back to seedDirectory (the files the data file names).
     */
    public FileServer(int port, Path uploadDirectory, Path seedDirectory) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.uploadDirectory = uploadDirectory;
        this.seedDirectory = seedDirectory;
        Thread acceptor = new Thread(this::acceptLoop, "stub-http-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stub-http");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String target = requestLine[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            String path = URLDecoder.decode(target.split("\\?")[0], StandardCharsets.UTF_8);
            // Only a body sized by Content-Length is read; a chunked request body, which HTTP/1.1
            // servers must accept, is left unread in this stub and the request is handled as if it
            // had no body.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            OutputStream out = s.getOutputStream();
            if ("POST".equals(requestLine[0]) && path.equals("/upload/upload")) {
                String stored = String.join(",", storeParts(body, headers.getOrDefault("content-type", "")));
                System.out.println("[stub-http] stored " + stored);
                respond(out, 200, "text/plain; charset=utf-8", stored.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = path.startsWith("/upload/read/")
                        ? find(path.substring("/upload/read/".length()).replaceFirst("\\.\\d+x\\d+(\\.[^./]+)$", "$1")) : null;
                if (file == null) {
                    respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                    respond(out, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[stub-http] " + e);
        }
    }

    private Path find(String relativePath) {
        for (Path root : new Path[] { uploadDirectory, seedDirectory }) {
            Path file = root.resolve(relativePath).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Saves every part that carries a file name (fields file, file0..n) and returns the stored paths in order.
     */
    private List<String> storeParts(byte[] body, String contentType) throws IOException {
        List<String> stored = new ArrayList<>();
        byte[] delimiter = ("--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headEnd = indexOf(body, crlf2, partStart);
            String partHead = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
            if (partHead.contains("filename=\"")) {
                int quote = partHead.indexOf('"', partHead.indexOf("filename=\"") + 10);
                String fileName = partHead.substring(partHead.indexOf("filename=\"") + 10, quote);
                String extension = fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.'));
                String name = "u" + System.currentTimeMillis() + "_" + fileCounter.incrementAndGet() + extension;
                Files.createDirectories(uploadDirectory);
                // the part's content ends with CRLF before the next delimiter
                Files.write(uploadDirectory.resolve(name), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                stored.add(name);
            }
            start = next;
        }
        return stored;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) >= 0) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                return head.toString(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(OutputStream out, int status, String contentType, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
