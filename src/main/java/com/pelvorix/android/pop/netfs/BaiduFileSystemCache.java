/*
 * Keeps a local SQLite cache of a remote file tree. One table maps server names to numeric ids,
 * one holds file and folder rows keyed by server id and parent row id, and a one-row table holds a
 * version. instance() opens the database only after setPath has given a directory; without one, or
 * after an open failure, it hands back an instance whose null db makes most methods return early.
 * Callers turn a server string into an id with getServerId, then read, add, update or delete rows
 * by path or row id. updateFiles reconciles a fresh listing of one folder against that folder's
 * stored children.
 */
package com.pelvorix.android.pop.netfs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaiduFileSystemCache {
	/**
	 * Shared instance holding the open database; stays null until instance() opens one
	 * successfully with a path set.
	 */
	private static BaiduFileSystemCache inst = null;

	private static final String dbname = "Baidu_cachedb";
	private static final String server_table = "server_id"; // key: id,server
	private static final String filecache_table = "file_cache";
	private static final String version_table = "cachedb_version";
	/**
	 * Written into the version table when that table is first found empty.
	 */
	private static final int DB_VERSION = 1;

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SERVER_ID = "server_id";
	private static final String COLUMN_SERVER = "server";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_ISDIR = "isdir";
	private static final String COLUMN_HASH = "hash";
	private static final String COLUMN_MTIME = "mtime";
	private static final String COLUMN_PID = "parent_id";
	private static final String COLUMN_DB_VERION = "dbver";
	private static final String COLUMN_CTIME = "checktime";
	private static final String COLUMN_SIZE = "size";
	private static final String COLUMN_DIR_TYPE = "dir_type";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_PRESENT = "present";

	/**
	 * Kept with a trailing slash so dbname can be appended directly; while null, instance() opens
	 * nothing.
	 */
	private static String dbpath = null;

	/**
	 * Null on fallback instances; most public methods then return early, or return 0 or null.
	 */
	private SQLiteDatabase db = null;

	/**
	 * Static, so it is shared by every instance and outlives a failed one; getServerId fills it,
	 * delServer prunes it, and addServer leaves it alone.
	 */
	private static HashMap<String, Integer> server_ids = new HashMap<String, Integer>();
	
	/**
	 * In-memory copy of one file_cache row; deleteEntry and countSubFolders treat isDir 1 as a
	 * folder and 0 as a file.
	 */
	public static class BaiduFileCacheEntry {
		public int id;
		public int serverId;
		public int parentId;
		public String path;
		public int isDir;
		public String hash;
		public int mtime;
		public int size;
		public int checktime;
		public int dir_type;
		public int present;
		public String url;

		public BaiduFileCacheEntry() {
			id = 0;
			serverId = 0;
			parentId = 0;
			path = null;
			isDir = 0;
			// Starts as "" rather than null, matching how a null text is stored through qstring.
			hash = "";
			mtime = 0;
			size = 0;
			checktime = 0;
			dir_type = 0;
			present = 0;
			url = null;
		}
	}

	public static void setPath(String path) {
		// For example, setPath("/data/c") makes the database file "/data/c/" followed by dbname.
		dbpath = path + "/";
	}

	private BaiduFileSystemCache() {

	}

	/**
	 * Returns the stored version, or 0 when the table is empty or the query fails; an empty table
	 * also gets DB_VERSION inserted, so the next call reads 1.
	 */
	private static int getDBVersion() {
		Cursor cursor = null;
		try {
			cursor = inst.db.query(version_table,
					new String[] { COLUMN_DB_VERION }, null, null, null, null,
					null);
			if (cursor == null || cursor.getCount() == 0) {
				inst.db.execSQL("INSERT INTO " + version_table + " ("
						+ COLUMN_DB_VERION + ") values(" + DB_VERSION + ")");
				return 0;
			} else {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return 0;
	}

	private static void updateDatabase(int ver) {
	}

	/**
	 * CREATE TABLE IF NOT EXISTS makes this harmless on an existing file; the version read must
	 * come after the tables exist because getDBVersion queries version_table.
	 */
	private static void createFileCacheTables() {
		String createTableSQL = "CREATE TABLE IF NOT EXISTS " + server_table
				+ " (" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SERVER
				+ " TEXT UNIQUE)";
		inst.db.execSQL(createTableSQL);

		createTableSQL = "CREATE TABLE IF NOT EXISTS " + filecache_table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SERVER_ID
				+ " INTEGER," + COLUMN_PATH + " TEXT," + COLUMN_ISDIR
				+ " INTEGER," + COLUMN_HASH + "  TEXT," + COLUMN_MTIME
				+ "  INTEGER," + COLUMN_PID + "  INTEGER," + COLUMN_CTIME
				+ " INTEGER," + COLUMN_SIZE + " INTEGER," + COLUMN_DIR_TYPE
				+ " TEXT," + COLUMN_PRESENT + " INTEGER," + COLUMN_URL
				+ " TEXT)";
		inst.db.execSQL(createTableSQL);

		createTableSQL = "CREATE TABLE IF NOT EXISTS " + version_table + " ("
				+ COLUMN_DB_VERION + " INTEGER UNIQUE)";
		inst.db.execSQL(createTableSQL);

		int old_ver = getDBVersion();

		updateDatabase(old_ver);
	}

	public static synchronized BaiduFileSystemCache instance() {
		if (inst == null) {
			if (dbpath == null)
				return new BaiduFileSystemCache();
			File dir = new File(dbpath);
			try {
				if (!dir.exists())
					dir.mkdirs();
				inst = new BaiduFileSystemCache();
				inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath + dbname,
						null);
				// A null handle leads to deleting the database file and opening once more; a
				// second null gives up and returns null.
				if (inst.db == null) {
					// delete the database file and retry
					new File(dbpath + dbname).delete();
					inst.db = SQLiteDatabase.openOrCreateDatabase(dbpath
							+ dbname, null);
					if (inst.db == null) {
						inst = null;
						return null;
					}
				}
				createFileCacheTables();
			} catch (SQLiteDiskIOException e) {
				if (inst.db != null) {
					inst.db.close();
					inst.db = null;
				}
				inst = null;
				dir.delete();
				e.printStackTrace();
				return new BaiduFileSystemCache();
			} catch (Exception e) {
				if (inst.db != null)
					inst.db.close();
				inst = null;
				e.printStackTrace();
				return new BaiduFileSystemCache();
			}
		}
		return inst;
	}

	// value bound to a text parameter; null is stored as an empty string
	private String qstring(String str) {
		if (str == null) {
			return "";
		} else {
			return str;
		}
	}

	/**
	 * Removes the server row, every cache row carrying its id, and the memoized id; an unknown
	 * server resolves to 0 and nothing is deleted.
	 */
	public void delServer(String server) {
		if (this.db == null) {
			return;
		}

		int id = getServerId(server);

		if (id != 0) {
			try {
				String sql = "DELETE FROM " + server_table + " WHERE " + COLUMN_ID
						+ "=" + id;
				this.db.execSQL(sql);

				sql = "DELETE FROM " + filecache_table + " WHERE "
						+ COLUMN_SERVER_ID + "=" + id;
				this.db.execSQL(sql);
				synchronized(server_ids) {
					server_ids.remove(server);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The server column is UNIQUE, so adding a name twice makes execSQL throw, which is caught and
	 * printed; the new id is not returned, so callers read it with getServerId.
	 */
	public void addServer(String server) {
		if (this.db == null) {
			return;
		}

		String server_value = qstring(server);
		try {
			this.db.execSQL("INSERT INTO " + server_table + " (" + COLUMN_SERVER
					+ ") values(?)", new Object[] { server_value });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the static memo first, then the table; SQLite assigns INTEGER PRIMARY KEY ids from 1,
	 * so 0 serves as "not found" and also as the result on error.
	 */
	public int getServerId(String server) {
		if (this.db == null) {
			return 0;
		}

		Integer v = server_ids.get(server);
		if (v != null)
			return v.intValue();
		
		String server_value = qstring(server);
		
		Cursor cursor = null;
		try {
			cursor = this.db.query(server_table, new String[] { COLUMN_ID },
					COLUMN_SERVER + "=?", new String[] { server_value }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			} else {
				cursor.moveToFirst();
				v = new Integer(cursor.getInt(0));
				synchronized(server_ids) {
					server_ids.put(server, v);
				}
				return v.intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return 0;
	}

	/**
	 * path must not be null; a trailing slash is trimmed so "/a/" and "/a" find the same row,
	 * while "/" stays as is.
	 */
	public int getPathId(int serverId, String path) {
		if (this.db == null) {
			return 0;
		}
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String path_value = qstring(path);
		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, new String[] { COLUMN_ID }, 
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PATH + "=?", 
					new String[] { path_value }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			} else {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}


		return 0;
	}

	/**
	 * Trims entry.path in place, so the caller's object changes. Text values are bound as
	 * parameters and numbers are concatenated. No id is written, so SQLite assigns one and
	 * entry.id keeps its old value.
	 */
	public void addFile(BaiduFileCacheEntry entry) {
		if (this.db == null) {
			return;
		}
		if (entry == null || entry.path == null)
			return;

		if (entry.path.length() > 1 && entry.path.endsWith("/"))
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		String sql = "INSERT INTO " + filecache_table
				+ " (" + COLUMN_SERVER_ID + "," + COLUMN_PATH + "," + COLUMN_ISDIR + "," 
				+ COLUMN_HASH + "," + COLUMN_MTIME + "," + COLUMN_SIZE + "," 
				+ COLUMN_PID + "," + COLUMN_CTIME + "," + COLUMN_DIR_TYPE + "," + COLUMN_URL + "," 
				+ COLUMN_PRESENT
				+ ") values("
				+ entry.serverId + ",?," 
				+ entry.isDir + ",?," 
				+ entry.mtime + "," + entry.size + ","
				+ entry.parentId + "," + entry.checktime + "," 
				+ entry.dir_type + ",?,"
				+ entry.present + ")";

		try {
			this.db.execSQL(sql, new Object[] { qstring(entry.path), qstring(entry.hash), qstring(entry.url) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys the map by stored path; it returns null both when the folder has no cached children and
	 * on error, never an empty map.
	 */
	public HashMap<String, BaiduFileCacheEntry> listFile(int serverId, int parentId) {
		if (this.db == null) {
			return null;
		}
	
		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, new String[] {
					COLUMN_ID, COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH,
					COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT },
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PID + "=" + parentId, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			} else {
				HashMap<String, BaiduFileCacheEntry> v = new HashMap<String, BaiduFileCacheEntry>();
				for (boolean h = cursor.moveToFirst(); h; h = cursor.moveToNext()) {
					BaiduFileCacheEntry e = new BaiduFileCacheEntry();
					e.id = cursor.getInt(0);
					e.serverId = serverId;
					e.parentId = parentId;
					e.path = cursor.getString(1);
					e.isDir = cursor.getInt(2);
					e.hash = cursor.getString(3);
					e.mtime = cursor.getInt(4);
					e.size = cursor.getInt(5);
					e.checktime = cursor.getInt(6);
					e.dir_type = cursor.getInt(7);
					e.url = cursor.getString(8);
					e.present = cursor.getInt(9);
					v.put(e.path, e);
				}

				return v;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Matches on server id and row id, so entry.id must come from a stored row; path, parent and
	 * the other columns are overwritten, and no matching row means no change.
	 */
	public void udpateFile(BaiduFileCacheEntry entry) {
		if (this.db == null) {
			return;
		}
		if (entry == null || entry.path == null)
			return;

		if (entry.path.length() > 1 && entry.path.endsWith("/"))
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		try {
			String sql = "UPDATE " + filecache_table + " SET " +
					COLUMN_MTIME + "=" + entry.mtime + "," +
					COLUMN_SIZE + "=" + entry.size + "," +
					COLUMN_HASH + "=?," +
					COLUMN_CTIME + "=" + entry.checktime + "," +
					COLUMN_PID + "=" + entry.parentId + "," +
					COLUMN_PATH + "=?," +
					COLUMN_URL + "=?," +
					COLUMN_DIR_TYPE + "=" + entry.dir_type + "," +
					COLUMN_PRESENT + "=" + entry.present
					
					+ " WHERE " + 
					
					COLUMN_SERVER_ID + "=" +  entry.serverId +
					" AND " +
					COLUMN_ID + "=" + entry.id;
			
			this.db.execSQL(sql, new Object[] { qstring(entry.hash), qstring(entry.path), qstring(entry.url) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the row up by id; id and serverId in the result are copied from the arguments, not
	 * read back.
	 */
	public BaiduFileCacheEntry getFile(int serverId, int pathid) {
		if (this.db == null) {
			return null;
		}
		BaiduFileCacheEntry entry = null;

		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, new String[] { COLUMN_PATH, COLUMN_PID, COLUMN_ISDIR,
					COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT },
					COLUMN_SERVER_ID + "=" + serverId + " AND " + 
					COLUMN_ID + "=" + pathid, null, null, null,	null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			if (!cursor.moveToFirst())
				return null;

			entry = new BaiduFileCacheEntry();
			entry.id = pathid;
			entry.serverId = serverId;
			entry.path = cursor.getString(0);
			entry.parentId = cursor.getInt(1);
			entry.isDir = cursor.getInt(2);
			entry.hash = cursor.getString(3);
			entry.mtime = cursor.getInt(4);
			entry.size = cursor.getInt(5);
			entry.checktime = cursor.getInt(6);
			entry.dir_type = cursor.getInt(7);
			entry.url = cursor.getString(8);
			entry.present = cursor.getInt(9);
		} catch (Exception e) {
			e.printStackTrace();
			entry = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}	

		return entry;
	}

	/**
	 * The returned path is the trimmed argument; path must not be null.
	 */
	public BaiduFileCacheEntry getFile(int serverId, String path) {
		if (this.db == null) {
			return null;
		}
		BaiduFileCacheEntry entry = null;
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, new String[] { COLUMN_ID, COLUMN_PID, COLUMN_ISDIR,
					COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT },
					COLUMN_SERVER_ID + "=" + serverId + " AND " 
					+ COLUMN_PATH + "=?", 
					new String[] { qstring(path) }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			if (!cursor.moveToFirst())
				return null;

			entry = new BaiduFileCacheEntry();
			entry.id = cursor.getInt(0);
			entry.serverId = serverId;
			entry.path = path;
			entry.parentId = cursor.getInt(1);
			entry.isDir = cursor.getInt(2);
			entry.hash = cursor.getString(3);
			entry.mtime = cursor.getInt(4);
			entry.size = cursor.getInt(5);
			entry.checktime = cursor.getInt(6);
			entry.dir_type = cursor.getInt(7);
			entry.url = cursor.getString(8);
			entry.present = cursor.getInt(9);
		} catch (Exception e) {
			e.printStackTrace();
			entry = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}	

		return entry;
	}

	/**
	 * Removes the row itself when delentry is true, then for a folder removes all its direct
	 * children in one statement and repeats below each child folder. For example, folder 5 holding
	 * file 6 and folder 7 (which holds 8) loses 5, then 6 and 7, then 8.
	 */
	public void deleteEntry(int serverId, BaiduFileCacheEntry entry, boolean delentry) {
		if (delentry) {
			String sql = "DELETE FROM " + filecache_table 
				+ " WHERE " + COLUMN_SERVER_ID + "=" + serverId 
				+ " AND " + COLUMN_ID + "=" + entry.id;
	
			this.db.execSQL(sql);
		}
		if (entry.isDir == 1) {
			// The children are read before the bulk delete because the rows, and with them the
			// child ids needed for recursion, are gone afterwards.
			HashMap<String, BaiduFileCacheEntry> v = listFile(serverId, entry.id);
			String sql = "DELETE FROM " + filecache_table + " WHERE " + COLUMN_SERVER_ID + "=" 
				+ serverId + " AND " + COLUMN_PID + "=" + entry.id;
			this.db.execSQL(sql);
			if (v != null) {
				for (Iterator<Map.Entry<String, BaiduFileCacheEntry>> iter = v.entrySet().iterator(); iter.hasNext();) {
			        Map.Entry<String, BaiduFileCacheEntry> e = iter.next();
			        BaiduFileCacheEntry e2 = e.getValue();
			        // Passes false because the bulk delete above already removed this child's own
			        // row; only its descendants remain.
			        if (e2.isDir == 1)
						deleteEntry(serverId, e2, false);
			    }
			}
		}
	}

	/**
	 * Does nothing when no row matches the trimmed path.
	 */
	public void deleteFile(int serverId, String path) {
		BaiduFileCacheEntry entry = getFile(serverId, path);
		if (entry != null)
			deleteEntry(serverId, entry, true);
	}

	/**
	 * Overwrites serverId and parentId on each new entry and empties old as it goes: each matched
	 * path is removed from old, and whatever is left at the end is treated as gone and deleted
	 * with its subtree. For example, old {a, b} and new {a with a new size, c} update a, insert c
	 * and delete b.
	 */
	public void updateFiles(int serverId, int parentId, HashMap<String, BaiduFileCacheEntry> old, 
			HashMap<String, BaiduFileCacheEntry> v) {
		if (v != null) {
			for (Iterator<Map.Entry<String, BaiduFileCacheEntry>> iter = v.entrySet().iterator(); iter.hasNext();) {
		        Map.Entry<String, BaiduFileCacheEntry> e = iter.next();
		        String path = e.getKey();
		        BaiduFileCacheEntry new_entry = e.getValue();
		        new_entry.serverId = serverId;
		        new_entry.parentId = parentId;
		        BaiduFileCacheEntry old_entry = null;
		        if (old != null) {
		        	old_entry = old.get(path);
		        }
		        if (old_entry != null) {
		        	// A file that became a directory, or the reverse, is deleted with its subtree
		        	// and inserted again, so it gets a new id. Entries with matching type are
		        	// compared field by field, a null url or hash as the "" it is stored as.
		        	// Unchanged entries are not written at all, so their
		        	// checktime stays as stored.
		        	if (old_entry.isDir == new_entry.isDir) {
		        		if (new_entry.size != old_entry.size ||	!qstring(new_entry.url).equals(old_entry.url) ||
		        				new_entry.present != old_entry.present || new_entry.dir_type != old_entry.dir_type ||
		        				new_entry.mtime != old_entry.mtime || !qstring(new_entry.hash).equals(old_entry.hash)) {
		        			new_entry.id = old_entry.id;
		        			udpateFile(new_entry);
		        		}
		        	} else {
		        		// Uses the stored entry, so the delete hits the old row id and the insert
		        		// that follows gets a fresh one.
		        		deleteEntry(old_entry.serverId, old_entry, true);
		        		addFile(new_entry);
		        	}
		        	old.remove(path);
		        } else {
		        	addFile(new_entry);
		        }
		    }
		}

		if (old != null) {
			for (Iterator<Map.Entry<String, BaiduFileCacheEntry>> iter = old.entrySet().iterator(); iter.hasNext();) {
		        Map.Entry<String, BaiduFileCacheEntry> e = iter.next();
		        BaiduFileCacheEntry entry = e.getValue();
		        deleteEntry(entry.serverId, entry, true);
		    }
		}		
	}

	/**
	 * Loads the folder's stored children, then delegates the merge; a failed read returns before
	 * any writes, so no stored row is deleted on error.
	 */
	public void updateFiles(int serverId, int parentId, HashMap<String, BaiduFileCacheEntry> v) {
		if (this.db == null) {
			return;
		}
		
		HashMap<String, BaiduFileCacheEntry> old = new HashMap<String, BaiduFileCacheEntry>();
		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, 
					new String[] { COLUMN_ID, COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE, COLUMN_CTIME, 
					COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT },
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PID + "=" + parentId, 
					null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				// No stored children means an empty old map, so every listed entry is inserted.
				updateFiles(serverId, parentId, old, v);
				return;
			}
			for (boolean h = cursor.moveToFirst(); h; h = cursor.moveToNext()) {
				BaiduFileCacheEntry e = new BaiduFileCacheEntry();
				e.id = cursor.getInt(0);
				e.serverId = serverId;
				e.parentId = parentId;
				e.path = cursor.getString(1);
				e.isDir = cursor.getInt(2);
				e.hash = cursor.getString(3);
				e.mtime = cursor.getInt(4);
				e.size = cursor.getInt(5);
				e.checktime = cursor.getInt(6);
				e.dir_type = cursor.getInt(7);
				e.url = cursor.getString(8);
				e.present = cursor.getInt(9);
				old.put(e.path, e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		updateFiles(serverId, parentId, old, v);
	}
	
	/**
	 * cond is raw SQL placed in the WHERE clause and also decides which rows are descended into.
	 * For example, if root holds folders A and B and A holds C, counting folders gives count(A)=1,
	 * count(B)=0, so the total is 1+0+2=3.
	 */
	public int countSubsNumber(int serverid, int pathId, String cond) {
		Cursor cursor = null;
		try {
			cursor = this.db.query(filecache_table, 
					new String[] { COLUMN_ID },
					COLUMN_SERVER_ID + "=" + serverid + " AND " + cond + " AND " + COLUMN_PID + "=" + pathId, 
					null, null, null, null);	
			if (cursor == null || cursor.getCount() == 0) {
				return 0;
			} else {
				int total = 0;
				for (boolean h = cursor.moveToFirst(); h; h = cursor.moveToNext()) {
					total += countSubsNumber(serverid, cursor.getInt(0), cond);
				}
				// Direct matches are added after the nested counts; getCount is still valid
				// because the cursor is closed only in finally.
				total += cursor.getCount();
				return total;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	public int countSubFolders(int serverid, int pathId) {
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR + "=1");
	}

	public int countSubFiles(int serverid, int pathId) {
		// With isdir=0 the recursion follows only file rows, never subfolders, so files inside
		// nested folders are not reached.
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR + "=0");
	}
}
