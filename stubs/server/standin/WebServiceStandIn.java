/*
 * Stand-in for the app's SOAP web service and file hosts, written for tests and the start.
 * HTTP on 127.0.0.1:80 and, when the keystore exists, HTTPS on 127.0.0.1:443, every host name
 * pointed here by stubs/hosts. POST *.asmx is a SOAP call (SoapMethods); GET serves the ad
 * image, book covers, chapter audio (with Range) and the APK, all computed from the catalog.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public final class WebServiceStandIn {
	/** One SOAP call received. params: local name → text, null for i:nil / i:null. */
	public static final class Call {
		public final String host, path, method, soapAction;
		public final Map<String, String> params;

		Call(String host, String path, String method, String soapAction, Map<String, String> params) {
			this.host = host;
			this.path = path;
			this.method = method;
			this.soapAction = soapAction;
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String toString() {
			return host + path + " " + method + " " + params;
		}
	}

	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,15})-(\\d{0,15})");
	private static WebServiceStandIn running;

	private final Catalog catalog;
	private final ExecutorService pool;
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<String> fileRequests = new ArrayList<>();
	/** Device ids sent with DeviceRegister. */
	final Set<String> devices = ConcurrentHashMap.newKeySet();
	private volatile String currentVersion, minimumVersion;
	private volatile boolean answering = true;
	private volatile CountDownLatch audioHeld, callsHeld;

	public static synchronized WebServiceStandIn start() {
		if (running == null) {
			try {
				running = new WebServiceStandIn();
			} catch (Exception e) {
				throw new IllegalStateException("the web service stand-in did not start", e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		WebServiceStandIn server = start();
		for (HttpServer s : server.servers) {
			System.out.println("web service stand-in: " + (s instanceof HttpsServer ? "https" : "http") + " on 127.0.0.1:"
					+ s.getAddress().getPort());
		}
		Thread.currentThread().join();
	}

	private WebServiceStandIn() throws Exception {
		catalog = Catalog.load(Paths.get(System.getProperty("standin.catalog", "stubs/catalog.txt")));
		resetVersions();
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		try {
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
			File keystore = new File(System.getProperty("standin.keystore", "target/standin.jks"));
			if (keystore.isFile()) {
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl(keystore, System.getProperty("standin.storepass", "standin").toCharArray())));
				servers.add(https);
			}
		} catch (Exception e) {
			stop();
			throw e;
		}
		for (HttpServer s : servers) {
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
	}

	private static SSLContext ssl(File keystore, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		// The JVM's default TLS provider: under Robolectric that is Conscrypt, put first among the
		// providers, and SunJSSE then fails to set up its EC groups (ECFieldF2m), so it cannot serve.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	public void stop() {
		synchronized (WebServiceStandIn.class) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
			pool.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	public Catalog catalog() {
		return catalog;
	}

	public List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	/** The last call of that method, or null. */
	public Call lastCall(String method) {
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (calls.get(i).method.equals(method)) {
					return calls.get(i);
				}
			}
			return null;
		}
	}

	public void clearCalls() {
		synchronized (calls) {
			calls.clear();
		}
	}

	/** File GETs, each "host path range", or "host path" without a Range header. */
	public List<String> fileRequests() {
		synchronized (fileRequests) {
			return new ArrayList<>(fileRequests);
		}
	}

	public void clearFileRequests() {
		synchronized (fileRequests) {
			fileRequests.clear();
		}
	}

	public void setVersions(String current, String minimum) {
		currentVersion = current;
		minimumVersion = minimum;
	}

	public void resetVersions() {
		setVersions(catalog.currentVersion, catalog.minimumVersion);
	}

	public String currentVersion() {
		return currentVersion;
	}

	public String minimumVersion() {
		return minimumVersion;
	}

	/** false: SOAP calls are recorded, then the connection is closed without any reply. */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/**
	 * From now on an audio file asked for whole stalls after its first half until releaseAudio(), as a
	 * slow network would: a test can then act while a download is in its middle.
	 */
	public void holdAudio() {
		audioHeld = new CountDownLatch(1);
	}

	public void releaseAudio() {
		CountDownLatch held = audioHeld;
		audioHeld = null;
		if (held != null) {
			held.countDown();
		}
	}

	/** From now on a SOAP call is recorded, then waits for releaseCalls() before it is answered. */
	public void holdCalls() {
		callsHeld = new CountDownLatch(1);
	}

	public void releaseCalls() {
		CountDownLatch held = callsHeld;
		callsHeld = null;
		if (held != null) {
			held.countDown();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (method.equals("POST") && path.toLowerCase(Locale.ROOT).endsWith(".asmx")) {
				soap(exchange, path);
			} else if (method.equals("GET")) {
				file(exchange, path);
			} else {
				send(exchange, 405, "text/plain", new byte[0], 0, 0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
	}

	// SOAP

	private void soap(HttpExchange exchange, String path) throws IOException {
		Element request;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			request = child(child(envelope, "Body"), null);
		} catch (Exception e) {
			request = null;
		}
		if (request == null) {
			fault(exchange, "soap:Client", "Server was unable to read the request.");
			return;
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				boolean nil = "true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"));
				params.put(e.getLocalName(), nil ? null : e.getTextContent());
			}
		}
		String name = request.getLocalName();
		synchronized (calls) {
			calls.add(new Call(host(exchange), path, name, exchange.getRequestHeaders().getFirst("SOAPAction"), params));
		}
		CountDownLatch held = callsHeld;
		try {
			if (held != null) {
				held.await(20, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!answering) {
			return;
		}
		SoapMethods.Method method = SoapMethods.METHODS.get(name);
		if (method == null) {
			fault(exchange, "soap:Client", "Unknown method: " + name);
			return;
		}
		String ns = request.getNamespaceURI();
		String xml = "<" + name + "Response" + (ns == null ? "" : " xmlns=\"" + SoapMethods.escape(ns) + "\"") + "><" + name
				+ "Result>" + method.call(this, params).xml + "</" + name + "Result></" + name + "Response>";
		sendSoap(exchange, 200, xml);
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static void fault(HttpExchange exchange, String code, String text) throws IOException {
		sendSoap(exchange, 500, "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + SoapMethods.escape(text)
				+ "</faultstring></soap:Fault>");
	}

	private static void sendSoap(HttpExchange exchange, int status, String body) throws IOException {
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		send(exchange, status, "text/xml; charset=utf-8", xml, 0, xml.length);
	}

	// Files

	private void file(HttpExchange exchange, String path) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		synchronized (fileRequests) {
			fileRequests.add((exchange instanceof HttpsExchange ? "https://" : "") + host(exchange) + " " + path + (range == null ? "" : " " + range));
		}
		Catalog.Ad ad = catalog.ad;
		if (path.equals(URI.create(ad.prefix).getPath() + ad.image)) {
			byte[] png = png(240, 80, colour("ad/" + ad.image));
			send(exchange, 200, "image/png", png, 0, png.length);
			return;
		}
		if (path.equals("/ting_" + currentVersion + ".apk")) {
			ranged(exchange, "application/vnd.android.package-archive", bytes("ting_" + currentVersion, 4096));
			return;
		}
		String[] parts = path.split("/", -1);
		Catalog.Book book = parts.length == 3 && parts[0].isEmpty() ? catalog.book(parts[1]) : null;
		if (book != null && parts[2].equals(book.indexImage)) {
			byte[] png = png(96, 96, colour(book.id));
			send(exchange, 200, "image/png", png, 0, png.length);
			return;
		}
		Catalog.Chapter chapter = book == null ? null : catalog.chapter(book, parts[2]);
		CountDownLatch held = audioHeld;
		if (chapter != null && held != null && exchange.getRequestHeaders().getFirst("Range") == null) {
			byte[] data = bytes(book.id + "/" + chapter.filename, chapter.sizeKb * 1024);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data, 0, data.length / 2);
				out.flush();
				held.await(20, TimeUnit.SECONDS);
				out.write(data, data.length / 2, data.length - data.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return;
		}
		if (chapter != null) {
			ranged(exchange, "audio/mpeg", bytes(book.id + "/" + chapter.filename, chapter.sizeKb * 1024));
			return;
		}
		byte[] text = "not found".getBytes(StandardCharsets.UTF_8);
		send(exchange, 404, "text/plain; charset=utf-8", text, 0, text.length);
	}

	/** The deterministic content served for a file (audio: "bookid/filename", APK: "ting_version"). */
	public static byte[] bytes(String seed, int length) {
		byte[] data = new byte[length];
		long x = seed.hashCode() * 0x9E3779B97F4A7C15L;
		for (int i = 0; i < length; i++) {
			x = x * 6364136223846793005L + 1442695040888963407L;
			data[i] = (byte) (x >>> 56);
		}
		return data;
	}

	private static Color colour(String id) {
		return Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
	}

	private static byte[] png(int width, int height, Color colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** 206 with Content-Range for "bytes=a-" and "bytes=a-b" (b clamped to the last byte), else 200. */
	private static void ranged(HttpExchange exchange, String type, byte[] data) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (!m.matches()) {
			send(exchange, 200, type, data, 0, data.length);
			return;
		}
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (from >= data.length || to < from) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(exchange, 416, type, data, 0, 0);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(exchange, 206, type, data, (int) from, (int) (to - from + 1));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data, int offset, int length) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data, offset, length);
		}
	}
}
