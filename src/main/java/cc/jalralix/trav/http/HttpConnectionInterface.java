/*
 * The calls a request needs: add parameters, add files, then exec().
 */
package cc.jalralix.trav.http;

import java.io.File;

interface HttpConnectionInterface {
	void addData(String key, String value);
	void addFile(String key, File f);
	void exec() throws Exception;
}
