package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Stand-in for the platform's AndroidHttpClient, which SDK 35 no longer has: hands each request
 * to Apache HttpClient 4.5, built with the system properties, so that -Dhttp.proxyHost and
 * -Dhttp.proxyPort point every request at the stub site on this machine.
 */
public final class AndroidHttpClient {
	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		// Redirects are followed here; the platform client turns redirects off and returns them to
		// the caller.
		client = HttpClientBuilder.create().useSystemProperties().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
		}
	}
}
