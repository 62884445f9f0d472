// Stand-in for the quote site that YahooCheck reads, which cannot be reached here. It is an HTTP
// proxy on this machine: with the program's proxy set to localhost and this port, a request for
// /q?s=CODE gets a quote page computed from the quotes file (read again on each request).
// Run: java stubs/QuoteServer.java [port] [quotes file]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Properties;

public class QuoteServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/quotes.properties");

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/q", ex -> {
			Properties quotes = new Properties();
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				quotes.load(r);
			}
			String code = "";
			for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
				if (kv.startsWith("s=")) {
					code = kv.substring(2);
				}
			}
			byte[] body = page(quotes.getProperty(code)).getBytes("EUC-JP");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=EUC-JP");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("quote stand-in on port " + port + ", quotes from " + file);
	}

	/** The page for one "name,price,previous close" entry; a page without the quote line for null. */
	static String page(String entry) {
		if (entry == null) {
			return "<html><body>\n<p>該当する銘柄はありません</p>\n</body></html>\n";
		}
		String[] q = entry.split(",");
		double price = Double.parseDouble(q[1].trim());
		double prev = Double.parseDouble(q[2].trim());
		double diff = price - prev;
		DecimalFormat f = new DecimalFormat("#,##0.####");

		String change = "---";
		if (diff != 0) {
			change = "<font color=ff0020>" + (diff > 0 ? "+" : "") + f.format(diff)
					+ String.format(" (%.2f%%)", Math.abs(diff) / prev * 100) + "</font>";
		}
		return "<html><body>\n"
				+ "<tr align=center><td colspan=7 class=chartbg height=30><table border=0 cellspacing=0 cellpadding=0>"
				+ "<tr><td nowrap>&nbsp;<b>" + q[0].trim() + "</b></td></tr></table></td></tr>"
				+ "<tr><td>取引値<br><b>" + f.format(price) + "</b><br><span class=yjm>前日比<br>"
				+ change + "<br></span></td></tr>\n"
				+ "</body></html>\n";
	}
}
