// Stand-in for the FastDFS upload helper (not served by any registry): the bytes of the stream
// go to fastdfs-client-java's storage client, which returns the stored file id. The trackers
// come from the system property fastdfs.tracker_servers (host:port, comma-separated).
package org.csource.upload;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadFileUtil {
	public static String uploadFile(InputStream input, String extName, NameValuePair[] metaList) throws IOException, MyException {
		synchronized (UploadFileUtil.class) {
			if (ClientGlobal.g_tracker_group == null) {
				ClientGlobal.initByTrackers(System.getProperty("fastdfs.tracker_servers", "localhost:22122"));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = input.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		TrackerServer trackerServer = new TrackerClient().getConnection();
		try {
			return new StorageClient1(trackerServer, null).upload_file1(bytes.toByteArray(), extName, metaList);
		} finally {
			if (trackerServer != null) {
				trackerServer.close();
			}
		}
	}
}
