/*
 * Base for a single HTTP request. A subclass stores the URL and verb, collects data through
 * HttpConnectionInterface, and opens conn in exec(). The response getters then read from that
 * connection. Each getter comes in two forms, and the 2-suffixed ones declare IOException instead
 * of Exception.
 */
package cc.jalralix.trav.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * conn is only assigned by a subclass's exec(), so every getter must come after exec();
 * disconnect() does nothing before it.
 */
public abstract class HttpConnection implements HttpConnectionInterface {
	public static final String VERB_POST = "POST";
	public static final String VERB_PUT = "PUT";
	protected String urlStr;
	protected String verb;
	protected HttpURLConnection conn;
	public String getUrl() { return this.urlStr; }
	public String getVerb() { return this.verb; }

	@Deprecated
	public int getResponseCode() throws Exception {
		return conn.getResponseCode();
	}

	public int getResponseCode2() throws IOException {
		return conn.getResponseCode();
	}

	@Deprecated
	public String getResponseMessage() throws Exception {
		return conn.getResponseMessage();
	}

	public String getResponseMessage2() throws IOException {
		return conn.getResponseMessage();
	}

	@Deprecated
	public InputStream getInputStream() throws Exception {
		return conn.getInputStream();
	}

	public InputStream getInputStream2() throws IOException {
		return conn.getInputStream();
	}

	public void disconnect() { if (conn != null) conn.disconnect(); }
}
