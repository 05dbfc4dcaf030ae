package cc.jalralix.trav.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the added data and files as one multipart/form-data POST. Fields go out in the order of
 * the addData calls, then the files in the order of the addFile calls. A null value is not sent.
 */
public class HttpPostConnection extends HttpConnection {
	private static final String CRLF = "\r\n";
	private final LinkedHashMap<String, String> postData;
	private final LinkedHashMap<String, File> uploadFile;

	public HttpPostConnection(String urlStr) {
		postData = new LinkedHashMap<>();
		uploadFile = new LinkedHashMap<>();
		this.verb = VERB_POST;
		this.urlStr = urlStr;
	}

	public void addData(String key, String value) {
		postData.put(key, value);
	}

	public void addFile(String key, File value) {
		uploadFile.put(key, value);
	}

	public void exec() throws Exception {
		post2();
	}

	@Deprecated
	public void post() throws Exception {
		post2();
	}

	/**
	 * Same as post() but declares only IOException. A missing file throws before anything is sent.
	 */
	public void post2() throws IOException {
		String boundary = "----TravFormBoundary" + System.currentTimeMillis();
		byte[] end = ("--" + boundary + "--" + CRLF).getBytes("UTF-8");

		// Part headers are built first, so the body length is known before sending.
		ArrayList<byte[]> heads = new ArrayList<>();
		ArrayList<File> files = new ArrayList<>();
		long length = end.length;
		for (Map.Entry<String, String> kv : postData.entrySet()) {
			if (kv.getValue() == null) continue;
			byte[] part = ("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + kv.getKey() + "\"" + CRLF
					+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
					+ kv.getValue() + CRLF).getBytes("UTF-8");
			heads.add(part);
			files.add(null);
			length += part.length;
		}
		for (Map.Entry<String, File> kv : uploadFile.entrySet()) {
			File f = kv.getValue();
			if (f == null || !f.isFile()) throw new IOException("file to upload is missing: " + f);
			byte[] head = ("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + kv.getKey() + "\"; filename=\""
					+ f.getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8");
			heads.add(head);
			files.add(f);
			length += head.length + f.length() + CRLF.length();
		}

		conn = (HttpURLConnection) new URL(this.urlStr).openConnection();
		conn.setRequestMethod(this.verb);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (length <= Integer.MAX_VALUE) {
			conn.setFixedLengthStreamingMode((int) length);
		} else {
			conn.setChunkedStreamingMode(1048576);
		}

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		try {
			byte[] buffer = new byte[1048576];
			for (int i = 0; i < heads.size(); i++) {
				dos.write(heads.get(i));
				if (files.get(i) == null) continue;
				FileInputStream fis = new FileInputStream(files.get(i));
				try {
					int bytesRead;
					while ((bytesRead = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, bytesRead);
					}
				} finally {
					fis.close();
				}
				dos.write(CRLF.getBytes("UTF-8"));
			}
			dos.write(end);
			dos.flush();
		} finally {
			dos.close();
		}
	}
}
