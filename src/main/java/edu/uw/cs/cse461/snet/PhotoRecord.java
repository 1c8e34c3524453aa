package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * A photo that community records name: how many references it has, and its gallery file (null when
 * none is held).
 */
public class PhotoRecord {
	public int hash;
	public int refCount;
	public File file;

	public PhotoRecord(int hash, int refCount, File file) {
		this.hash = hash;
		this.refCount = refCount;
		this.file = file;
	}

	/**
	 * The photo as fetchPhoto sends it: {photohash, photodata: its file's bytes in base64}.
	 */
	public JSONObject toJSON() throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		return new JSONObject().put("photohash", hash).put("photodata", Base64.encodeBytes(data, 0, data.length));
	}

	@Override
	public String toString() {
		return hash + " refCount=" + refCount + " file=" + file;
	}
}
