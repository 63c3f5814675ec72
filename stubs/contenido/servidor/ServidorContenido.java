// Stand-in for the game's content server (not compiled into the app). It publishes the manifest of
// <folder>/archivos/ as <folder>/manifiesto-android.json, then serves <folder> over HTTP on 127.0.0.1.
// Run: java stubs/contenido/servidor/ServidorContenido.java <folder> <port>
package servidor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ServidorContenido {
    public final HttpServer http;
    public final AtomicInteger peticiones = new AtomicInteger();

    public ServidorContenido(Path carpeta, int puerto) throws Exception {
        Path raiz = carpeta.toAbsolutePath().normalize();
        publicar(raiz);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/", intercambio -> {
            peticiones.incrementAndGet();
            // getPath() is already percent-decoded.
            Path archivo = raiz.resolve(intercambio.getRequestURI().getPath().substring(1)).normalize();
            try (intercambio) {
                if (!archivo.startsWith(raiz) || !Files.isRegularFile(archivo)) {
                    intercambio.sendResponseHeaders(404, -1);
                    return;
                }
                intercambio.sendResponseHeaders(200, Files.size(archivo));
                Files.copy(archivo, intercambio.getResponseBody());
            }
        });
        http.start();
    }

    private static void publicar(Path raiz) throws Exception {
        Path archivos = raiz.resolve("archivos");
        List<Path> lista;
        try (Stream<Path> s = Files.walk(archivos)) {
            lista = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder json = new StringBuilder("{\"base\": \"archivos/\", \"archivos\": [");
        for (Path p : lista) {
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p));
            String ruta = archivos.relativize(p).toString().replace('\\', '/');
            json.append(p == lista.get(0) ? "\n" : ",\n")
                    .append("  {\"ruta\": \"").append(ruta.replace("\"", "\\\""))
                    .append("\", \"sha256\": \"").append(HexFormat.of().formatHex(sha))
                    .append("\", \"bytes\": ").append(Files.size(p)).append('}');
        }
        Files.writeString(raiz.resolve("manifiesto-android.json"), json.append("\n]}\n"));
    }

    public static void main(String[] args) throws Exception {
        ServidorContenido servidor = new ServidorContenido(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Manifiesto: http://127.0.0.1:" + servidor.http.getAddress().getPort()
                + "/manifiesto-android.json");
    }
}
