/*
 * Opens a JDBC connection to an SQLite file when constructed and runs SQL on it with positional
 * parameters, one statement per call. Both execute and query build the statement through prepare
 * and close it with try-with-resources, even when the statement fails. Every SQLException is
 * rethrown as a DB461Exception carrying the same message. After discard closes the connection,
 * later calls fail with a DB461Exception.
 */
package edu.uw.cs.cse461.db461;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A database in an SQLite file, through JDBC.
 */
public class DB461 {
	public static class DB461Exception extends Exception {
		public DB461Exception(String msg) {
			super(msg);
		}
	}

	private Connection mConnection;

	public DB461(String dbName) throws DB461Exception {
		try {
			// The "jdbc:sqlite:" prefix selects the SQLite driver; the rest is the path of the
			// database file.
			mConnection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
		} catch (SQLException e) {
			throw new DB461Exception("Can't open " + dbName + ": " + e.getMessage());
		}
	}

	public void execute(String sql, Object... params) throws DB461Exception {
		try (PreparedStatement stmt = prepare(sql, params)) {
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DB461Exception(e.getMessage());
		}
	}

	/**
	 * Returns the rows, each as an array of its columns.
	 */
	public List<Object[]> query(String sql, Object... params) throws DB461Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				// JDBC columns count from 1 and the array from 0, so column 1 lands in row[0]; a
				// query that matches nothing returns an empty list, not null.
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int col = 0; col < row.length; col++) row[col] = rs.getObject(col + 1);
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new DB461Exception(e.getMessage());
		}
		return rows;
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement stmt = mConnection.prepareStatement(sql);
		// Each params[i] fills the (i+1)th "?" in order, so the number of params must match the
		// number of markers in the SQL.
		for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
		return stmt;
	}

	public void discard() {
		try {
			mConnection.close();
		} catch (SQLException e) {
			// nothing more to release
		}
	}
}
