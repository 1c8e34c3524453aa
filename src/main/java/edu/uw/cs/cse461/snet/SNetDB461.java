/*
 * Stores SNet data in two SQLite tables, community keyed by name and photo keyed by hash, creating
 * them if absent so an existing file keeps its rows. The inner CommunityTable and PhotoTable turn
 * rows into records and back through the inherited query and execute. Their readAll takes a
 * trailing SQL clause with its parameters, and readOne uses it with the key. Photo computes the
 * hash that photo rows are keyed by.
 */
package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.db461.DB461;
import edu.uw.cs.cse461.net.ddns.DDNSFullName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SNet database: the community table, by name, and the photo table, by hash.
 */
public class SNetDB461 extends DB461 {
	public final CommunityTable COMMUNITYTABLE = new CommunityTable();
	public final PhotoTable PHOTOTABLE = new PhotoTable();

	public SNetDB461(String dbName) throws DB461Exception {
		super(dbName);
		// IF NOT EXISTS lets the same file be reopened without error and without losing its rows.
		execute("CREATE TABLE IF NOT EXISTS community (name TEXT PRIMARY KEY, generation INTEGER, myphotohash INTEGER, chosenphotohash INTEGER, isfriend INTEGER)");
		execute("CREATE TABLE IF NOT EXISTS photo (hash INTEGER PRIMARY KEY, refcount INTEGER, file TEXT)");
	}

	/**
	 * A photo file, whose hash is Arrays.hashCode of its bytes.
	 */
	public static class Photo {
		private byte[] mData;

		public Photo(File file) throws IOException {
			mData = Files.readAllBytes(file.toPath());
		}

		public int hash() {
			// Arrays.hashCode depends on every byte and its order, so identical files get the same
			// hash; an empty file hashes to 1.
			return Arrays.hashCode(mData);
		}
	}

	/**
	 * The inner class is not static, so its query and execute calls go to the enclosing database.
	 */
	public class CommunityTable {
		public CommunityRecord readOne(DDNSFullName name) throws DB461Exception {
			List<CommunityRecord> records = readAll("WHERE name = ?", name.toString());
			// The name is the primary key, so at most one row matches; no row gives null.
			return records.isEmpty() ? null : records.get(0);
		}

		/**
		 * The rows that the where clause, with its parameters, selects.
		 */
		public List<CommunityRecord> readAll(String where, Object... params) throws DB461Exception {
			List<CommunityRecord> records = new ArrayList<CommunityRecord>();
			// The clause follows the table name after a space: "" selects every row, and "WHERE
			// name = ?" binds params to the marker.
			for (Object[] row : query("SELECT name, generation, myphotohash, chosenphotohash, isfriend FROM community " + where, params))
				records.add(new CommunityRecord(new DDNSFullName((String) row[0]), (Integer) row[1], (Integer) row[2], (Integer) row[3], (Integer) row[4] != 0));
			return records;
		}

		public void write(CommunityRecord record) throws DB461Exception {
			// INSERT OR REPLACE replaces any row with the same name, so write serves both to add
			// and to update.
			execute("INSERT OR REPLACE INTO community VALUES (?, ?, ?, ?, ?)", record.name.toString(), record.generation,
					record.myPhotoHash, record.chosenPhotoHash, record.isFriend ? 1 : 0);
		}
	}

	public class PhotoTable {
		public PhotoRecord readOne(int hash) throws DB461Exception {
			List<PhotoRecord> records = readAll("WHERE hash = ?", hash);
			return records.isEmpty() ? null : records.get(0);
		}

		public List<PhotoRecord> readAll(String where, Object... params) throws DB461Exception {
			List<PhotoRecord> records = new ArrayList<PhotoRecord>();
			for (Object[] row : query("SELECT hash, refcount, file FROM photo " + where, params))
				records.add(new PhotoRecord((Integer) row[0], (Integer) row[1], row[2] == null ? null : new File((String) row[2])));
			return records;
		}

		public void write(PhotoRecord record) throws DB461Exception {
			execute("INSERT OR REPLACE INTO photo VALUES (?, ?, ?)", record.hash, record.refCount,
					record.file == null ? null : record.file.getPath());
		}

		public void delete(int hash) throws DB461Exception {
			// Deleting a hash that has no row changes nothing.
			execute("DELETE FROM photo WHERE hash = ?", hash);
		}
	}

	/**
	 * Lists both tables, a row a line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Community table:\n");
		try {
			for (CommunityRecord record : COMMUNITYTABLE.readAll("")) sb.append('\t').append(record).append('\n');
			sb.append("Photo table:\n");
			for (PhotoRecord record : PHOTOTABLE.readAll("")) sb.append('\t').append(record).append('\n');
		} catch (DB461Exception e) {
			// If a read fails, its message is appended and the rows listed so far are kept.
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
