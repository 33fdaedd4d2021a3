package dlserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the operator's CA app download server, which DCASManager reads over HTTP: it serves
 * the files of a folder (the CA app list XML that CasAppInfoParser reads and the APKs it names) on
 * 127.0.0.1, each at its path under the folder, and answers 404 for a file that is not there.
 * dlconfig.xml (MW_DATA_DIR/dcasmanager/) points DCASManager at it: {@code <server addr="127.0.0.1"
 * port="…"/>}, {@code <sync path="/list.xml"/>}.
 */
public class DownloadServer {
	/** Serves dir on 127.0.0.1 at port, 0 for a free one (getAddress().getPort() tells which). */
	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
