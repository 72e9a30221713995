package translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * STAND-IN for the online translation service that app.help.TranslatorForm calls. It does NOT
 * translate: it answers the page form the form parses (a charset=UTF-8" declaration and
 * <div dir="ltr" class="t0">…</div>) holding "[sl>tl] q" computed from the request. The emulator
 * reaches it as an http proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N, so the request line
 * carries the service's absolute URL. Listens on 127.0.0.1 only.
 */
public final class TranslationServer implements Runnable {
	private final ServerSocket socket;
	private final Thread thread;

	private TranslationServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "translation-server");
		thread.setDaemon(true);
		thread.start();
	}

	/** Port 0 picks a free one. */
	public static TranslationServer start(int port) throws IOException {
		return new TranslationServer(port);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** Argument: the port (none or 0 = a free one); prints the port it listens on. */
	public static void main(String[] args) throws Exception {
		TranslationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.port());
		server.thread.join();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				s.setSoTimeout(10000);
				answer(s);
			} catch (IOException e) {
				// a closed server socket ends the loop; a broken request is dropped
			}
		}
	}

	private static void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String[] line = String.valueOf(in.readLine()).split(" ");
		for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
			// headers are not needed
		}
		String target = line.length > 1 ? line[1] : "";
		String sl = "", tl = "", q = "";
		int mark = target.indexOf('?');
		for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (name.equals("sl")) {
				sl = value;
			} else if (name.equals("tl")) {
				tl = value;
			} else if (name.equals("q")) {
				q = value;
			}
		}
		byte[] body = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
				+ "<body><div dir=\"ltr\" class=\"t0\">[" + sl + ">" + tl + "] " + q + "</div></body></html>")
				.getBytes("UTF-8");
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
