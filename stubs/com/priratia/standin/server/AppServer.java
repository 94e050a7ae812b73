package com.priratia.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (map token, map configuration, feedback and the others that
 * handlers add below), which can't be had here. One program on 127.0.0.1 only, answering every
 * path both over HTTP and over HTTPS. The HTTPS certificate (stubs/standin-data/tls/server.p12)
 * names IP 127.0.0.1; the app's JVM trusts it through
 * -Djavax.net.ssl.trustStore=stubs/standin-data/tls/trust.p12.
 * <p>
 * Files it serves are read from the files folder (setting standin.server.files, default
 * stubs/standin-data/files); what it receives is kept in the store folder (setting
 * standin.server.store, default target/standin-server).
 * <p>
 * Start: {@code java ... com.priratia.standin.server.AppServer [httpPort] [httpsPort]}
 * (default 8080 and 8443), or {@link #start(int, int)} from a test (0 = any free port).
 */
public class AppServer {

    /**
     * The handlers, one line each: the handler and the paths it answers (everything below them
     * too).
     */
    private void addHandlers() {
        add(new TokenHandler(this), "/token/");
        add(new MapConfigHandler(this), "/mu/getconfiguration/");
        add(new FeedbackHandler(this), "/upload", "/feedback");
        add(new FileHandler(this), "/files/");
        add(new AppUpdateHandler(this), "/app/");
        add(new StatisticsHandler(this), "/userbehavior/");
        add(new MapUpdateHandler(this), TokenHandler.MAP_UPDATE_PATH + "/");
    }

    private final File filesDir;
    private final File storeDir;
    private final List<Object> handlers = new ArrayList<>();
    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    public AppServer(File filesDir, File storeDir) {
        this.filesDir = filesDir;
        this.storeDir = storeDir;
    }

    /**
     * Starts a server with the folders from the settings. Port 0 takes any free port.
     */
    public static AppServer start(int httpPort, int httpsPort) throws IOException {
        AppServer server = new AppServer(
                new File(System.getProperty("standin.server.files", "stubs/standin-data/files")),
                new File(System.getProperty("standin.server.store", "target/standin-server")));
        server.open(httpPort, httpsPort);
        return server;
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("App servers stand-in on " + server.httpBase() + " and " + server.httpsBase()
                + ", files from " + server.filesDir + ", received data in " + server.storeDir);
    }

    public void open(int httpPort, int httpsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        addHandlers();
        httpServer.setExecutor(executor);
        httpsServer.setExecutor(executor);
        httpServer.start();
        httpsServer.start();
    }

    public void stop() {
        httpServer.stop(0);
        httpsServer.stop(0);
        executor.shutdownNow();
    }

    private void add(final HttpHandler handler, String... paths) {
        handlers.add(handler);
        HttpHandler guarded = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    Exchanges.sendText(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        for (String path : paths) {
            httpServer.createContext(path, guarded);
            httpsServer.createContext(path, guarded);
        }
    }

    /**
     * The handler of the given class, so handlers can use each other (e.g. to check a token).
     */
    public <T> T handler(Class<T> type) {
        for (Object handler : handlers) {
            if (type.isInstance(handler)) {
                return type.cast(handler);
            }
        }
        return null;
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getHttpsPort() {
        return httpsServer.getAddress().getPort();
    }

    public String httpBase() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    public String httpsBase() {
        return "https://127.0.0.1:" + getHttpsPort();
    }

    /**
     * Read-only folder of the files served.
     */
    public File getFilesDir() {
        return filesDir;
    }

    /**
     * Folder of what the server receives; sub is created when missing.
     */
    public File storeDir(String sub) {
        File dir = new File(storeDir, sub);
        dir.mkdirs();
        return dir;
    }

    private static SSLContext createSslContext() throws IOException {
        String path = System.getProperty("standin.server.keystore", "stubs/standin-data/tls/server.p12");
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load the server certificate " + path, e);
        }
    }
}
