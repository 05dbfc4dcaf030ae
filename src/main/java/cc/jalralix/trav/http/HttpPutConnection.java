/*
 * Sends a PUT request. The added data becomes the query string and at most one added file becomes
 * the raw request body.
 */
package cc.jalralix.trav.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class HttpPutConnection extends HttpConnection {
	private Hashtable<String, String> urlData;
	private Hashtable<String, File> uploadFile;
	private DataOutputStream dos;

	public HttpPutConnection(String urlStr) {
		urlData = new Hashtable<>();
		uploadFile = new Hashtable<>();
		this.verb = VERB_PUT;
		this.urlStr = urlStr;
	}

	public void addData(String key, String value) {
		urlData.put(key, value);
	}

	public void addFile(String key, File value) {
		uploadFile.put(key, value);
	}

	public void exec() throws Exception {
		StringBuilder urlBuilder = new StringBuilder();

		// Keys and values are appended without URL encoding, and the query always ends with a
		// trailing "&". For example, a=1 gives "url?a=1&".
		for (Map.Entry<String, String> kv : urlData.entrySet()) {
			urlBuilder.append(kv.getKey()).append("=").append(kv.getValue()).append("&");
		}

		// Only the first registered file is uploaded
		String uploadFileName = "";
		long uploadFileLen = 0;
		// Which file is chosen depends on Hashtable iteration order, not on the order of addFile
		// calls. Its key is also sent as the uploaded_file parameter.
		for (Map.Entry<String, File> kv : uploadFile.entrySet()) {
			uploadFileName = kv.getKey();
			uploadFileLen = kv.getValue().length();
			urlBuilder.append("uploaded_file").append("=").append(kv.getKey()).append("&");
			break;
		}

		conn = (HttpURLConnection) new URL(this.urlStr + "?" + urlBuilder.toString()).openConnection();
		conn.setRequestMethod(this.verb);

		// The header is set even with no file, as "0".
		conn.setRequestProperty("Content-Length", String.valueOf(uploadFileLen));

		// A body is written only for a non-empty file. exec() does not read the response, so the
		// caller gets it through the inherited getters and should call disconnect() after.
		if(uploadFileLen > 0) {
			conn.setDoOutput(true);
			dos = new DataOutputStream(conn.getOutputStream());
			try {
				FileInputStream fis = new FileInputStream(uploadFile.get(uploadFileName));
				try {
					// Copies the file in 1 MiB chunks, so large files are never held in memory at
					// once.
					int bufferSize = 1048576;
					int bytesRead;
					byte[] buffer = new byte[bufferSize];

					while ((bytesRead = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, bytesRead);
					}
				} finally {
					fis.close();
				}
				dos.flush();
			} finally {
				dos.close();
			}
		}
	}

}
