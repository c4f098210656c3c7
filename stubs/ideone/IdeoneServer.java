package ideone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the Ideone service that IdeoneRunner posts to, which can't be reached here: a small
 * local HTTP server answering IdeoneRunner's two requests. The submit form (lang, input, file) is
 * answered by a redirect to "/" + a new submission id; that submission's page holds its status,
 * output, error output and compile messages where IdeoneRunner reads them. The code really runs
 * with this machine's own toolchains (java, python3, g++, node, ruby, php), with the input on stdin
 * and a time limit; a language with no toolchain here gets that as its status.
 * The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so IdeoneRunner's URLs stay as written. Start: IdeoneServer.main [port].
 */
public class IdeoneServer {
	private static final long TIME_LIMIT_SECONDS = 5;

	private final HttpServer server;
	private final ExecutorService runners = Executors.newCachedThreadPool();
	/**
	 * Submissions live only in this map, so their pages are gone once the server stops, unlike
	 * Ideone, which keeps them.
	 */
	private final Map<String, Submission> submissions = new ConcurrentHashMap<String, Submission>();

	private static class Submission {
		volatile String status = "Compilation";
		volatile boolean done = false;
		String output = "", errors = "", compileInfo = "";
	}

	public IdeoneServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(runners);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		runners.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/ideone/Index/submit")) {
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
			Map<String, String> form = parseForm(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), boundary);
			final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
			final Submission submission = new Submission();
			submissions.put(id, submission);
			final String lang = form.get("lang"), code = form.get("file"), input = form.get("input");
			runners.execute(() -> run(submission, lang, code == null ? "" : code, input == null ? "" : input));
			exchange.getResponseHeaders().set("Location", "/" + id);
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		Submission submission = submissions.get(path.substring(1));
		byte[] page = (submission == null ? "<html><body>No such submission.</body></html>"
				: page(path.substring(1), submission)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(submission == null ? 404 : 200, page.length);
		OutputStream body = exchange.getResponseBody();
		body.write(page);
		body.close();
	}

	/** The multipart form: parts separated by "--" + boundary, each with its name and value. */
	static Map<String, String> parseForm(String body, String boundary) {
		Map<String, String> form = new HashMap<String, String>();
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int nameAt = part.indexOf("name=\"");
			int valueAt = part.indexOf("\r\n\r\n");
			if (nameAt < 0 || valueAt < 0) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(valueAt + 4);
			form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return form;
	}

	private static String page(String id, Submission s) {
		StringBuilder html = new StringBuilder("<html><body><ul><li id=\"li_").append(id).append("\">");
		html.append("<div>").append(id).append("</div>");
		html.append("<div><p><span>").append(escape(s.status)).append("</span></p></div>");
		html.append("<div>result</div>");
		if (s.done) {
			html.append("<div><pre>output: ").append(escape(s.output)).append("</pre></div>");
			html.append("<div><pre>").append(escape(s.errors)).append("</pre></div>");
		}
		html.append("</li></ul>");
		if (s.done && s.compileInfo.length() > 0) {
			html.append("<div id=\"err\"><pre>").append(escape(s.compileInfo)).append("</pre></div>");
		}
		return html.append("</body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void run(Submission s, String lang, String code, String input) {
		File dir = null;
		try {
			dir = java.nio.file.Files.createTempDirectory("ideone").toFile();
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			String source;
			List<String> compile = null, execute;
			// Only these six lang values are run; any other gets "Language not available", whereas
			// Ideone itself offers far more languages.
			if ("10".equals(lang)) {
				source = "Main.java";
				execute = Arrays.asList(java, source);
			} else if ("4".equals(lang)) {
				source = "prog.py";
				execute = Arrays.asList("python3", source);
			} else if ("1".equals(lang)) {
				source = "prog.cpp";
				compile = Arrays.asList("g++", "-o", "prog", source);
				execute = Arrays.asList(new File(dir, "prog").getPath());
			} else if ("35".equals(lang)) {
				source = "prog.js";
				execute = Arrays.asList("node", source);
			} else if ("17".equals(lang)) {
				source = "prog.rb";
				execute = Arrays.asList("ruby", source);
			} else if ("29".equals(lang)) {
				source = "prog.php";
				execute = Arrays.asList("php", source);
			} else {
				finish(s, "Language not available", "", "", "");
				return;
			}
			FileUtils.writeStringToFile(new File(dir, source), code, StandardCharsets.UTF_8);
			if (compile != null) {
				String[] result = exec(compile, dir, "");
				if (result == null) {
					finish(s, "Language not available", "", "", "");
					return;
				}
				if (!"0".equals(result[2])) {
					finish(s, "Compilation error", "", "", result[1]);
					return;
				}
			}
			s.status = "Running";
			String[] result = exec(execute, dir, input);
			if (result == null) {
				finish(s, "Language not available", "", "", "");
			} else if ("timeout".equals(result[2])) {
				finish(s, "Time limit exceeded", result[0], result[1], "");
			} else if ("10".equals(lang) && result[1].contains("error: compilation failed")) {
				// the source launcher compiles first and stops on compile errors
				finish(s, "Compilation error", "", "", result[1]);
			} else {
				finish(s, "0".equals(result[2]) ? "Success" : "Runtime error", result[0], result[1], "");
			}
		} catch (Exception e) {
			finish(s, "Internal error", "", String.valueOf(e), "");
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	private static void finish(Submission s, String status, String output, String errors, String compileInfo) {
		s.output = output;
		s.errors = errors;
		s.compileInfo = compileInfo;
		s.status = status;
		s.done = true;
	}

	/** Output, error output and exit code ("timeout" past the limit); null when the program is missing. */
	private String[] exec(List<String> command, File dir, String input) throws Exception {
		final Process process;
		try {
			process = new ProcessBuilder(command).directory(dir).start();
		} catch (IOException e) {
			return null;
		}
		Future<String> output = runners.submit(() -> IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
		Future<String> errors = runners.submit(() -> IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8));
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the program ended without reading its input
		}
		boolean ended = process.waitFor(TIME_LIMIT_SECONDS, TimeUnit.SECONDS);
		if (!ended) {
			process.destroyForcibly().waitFor();
		}
		return new String[] { output.get(), errors.get(), ended ? String.valueOf(process.exitValue()) : "timeout" };
	}

	public static void main(String[] args) throws IOException {
		IdeoneServer server = new IdeoneServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("Ideone stand-in on 127.0.0.1:" + server.getPort());
	}
}
