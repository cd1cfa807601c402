package content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stands in for the game's asset (content) server, on loopback. "/" answers the index, one
 * "name size crc32" line a file; "/name" answers the file. It starts with a few small files made
 * here; put adds or changes one.
 */
public class ContentServer
{
	private final Map<String, byte[]> files = new TreeMap<>();
	private final HttpServer server;

	private ContentServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ContentServer start(int port) throws IOException
	{
		ContentServer content = new ContentServer(port);
		for (int i = 1; i <= 3; i++)
			content.put("pack" + i + ".dat", ("asset " + i).getBytes());
		return content;
	}

	public synchronized void put(String name, byte[] data)
	{
		files.put(name, data);
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body = files.get(name);
		if (name.isEmpty())
		{
			StringBuilder index = new StringBuilder();
			for (Map.Entry<String, byte[]> file : files.entrySet())
			{
				CRC32 crc = new CRC32();
				crc.update(file.getValue());
				index.append(file.getKey() + " " + file.getValue().length + " " + crc.getValue() + "\n");
			}
			body = index.toString().getBytes();
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
