package edu.uw.cs.cse461.snet;

import java.io.File;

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

	@Override
	public String toString() {
		return hash + " refCount=" + refCount + " file=" + file;
	}
}
