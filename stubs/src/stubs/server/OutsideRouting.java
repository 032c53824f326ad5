/*
 * Stand-in for the network between the app and the outside hosts it names (CMS, banner, trace,
 * Flickr, S3): once installed in a JVM, http and https requests for any host other than this
 * machine go to the stand-in server (StandInServer) on 127.0.0.1, with path and query kept and the
 * original host in the X-Original-Host header. HttpURLConnection is routed by a URL stream handler
 * factory; OkHttp (Retrofit, the trace service) by the default ProxySelector, which hands plain-http
 * requests for other hosts to the same server as a proxy.
 */
package stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

public final class OutsideRouting {

	/** JVM-wide, so that copies of this class in other class loaders (Robolectric sandboxes) agree. */
	private static final String PORT = "stubs.server.port";

	private OutsideRouting() {
	}

	/** Sends requests for outside hosts to the stand-in server on this port; a later call only changes the port. */
	public static synchronized void install(int port) throws MalformedURLException {
		final boolean installed = System.getProperty(PORT) != null;
		System.setProperty(PORT, String.valueOf(port));
		if (installed) {
			return;
		}
		// URLs made before the factory keep the JDK's own handlers; new URL(context, spec) inherits them.
		final URL http = new URL("http://127.0.0.1/");
		final URL https = new URL("https://127.0.0.1/");
		URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return openConnection(u, null);
			}

			@Override
			protected URLConnection openConnection(URL u, Proxy p) throws IOException {
				final boolean local = isLocal(u.getHost());
				final URL target = local ? new URL(u.getProtocol().equals("https") ? https : http, u.toExternalForm())
						: new URL(http, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile());
				final URLConnection c = p == null ? target.openConnection() : target.openConnection(p);
				if (!local) {
					c.setRequestProperty("X-Original-Host", u.getHost());
				}
				return c;
			}
		} : null);
		final ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !isLocal(uri.getHost())) {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty(PORT)))));
				}
				return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	private static boolean isLocal(String host) {
		return host.isEmpty() || host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals("[::1]") || host.equals("::1");
	}
}
