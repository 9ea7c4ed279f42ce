// Stand-in for the maker's update site: serves /update.json with the newest wordbook-<version>.apk
// in a folder, and the files themselves. Run: java stubs/UpdateFeed.java FOLDER [PORT]
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateFeed {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost",
                args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        String base = "http://localhost:" + s.getAddress().getPort() + "/";
        s.createContext("/", x -> {
            String name = x.getRequestURI().getPath().substring(1);
            byte[] body = null;
            if (name.equals("update.json")) {
                String best = null;
                for (String f : dir.list()) {
                    String v = version(f);
                    if (v != null && (best == null || compare(v, best) > 0)) best = v;
                }
                if (best != null) body = ("{\"version\":\"" + best + "\",\"url\":\"" + base
                        + "wordbook-" + best + ".apk\"}").getBytes("UTF-8");
            } else if (version(name) != null && new File(dir, name).isFile()) {
                body = Files.readAllBytes(new File(dir, name).toPath());
            }
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) { if (body != null) o.write(body); }
        });
        s.start();
        System.out.println(base + "update.json");
    }

    /** The version in wordbook-1.3.apk, or null for any other name. */
    static String version(String f) {
        return f.matches("wordbook-\\d+(\\.\\d+)*\\.apk") ? f.substring(9, f.length() - 4) : null;
    }

    static int compare(String a, String b) {
        return Arrays.compare(Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray(),
                Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }
}
