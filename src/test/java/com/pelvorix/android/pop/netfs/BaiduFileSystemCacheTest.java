/*
 * Pins the cache's behaviour under Robolectric, each test starting from cleared statics and its
 * own temporary folder. The open() helper registers one server, and add() stores an entry and
 * returns its id by looking it up by path. The tests then check the behaviour the cache must keep:
 * opening, and staying inert without a path; server ids, and deleting a server's files with it;
 * lookup by path and by id; listings; updates; subtree deletion; syncing a listing; and the two
 * counts.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pelvorix.android.pop.netfs.BaiduFileSystemCache.BaiduFileCacheEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiduFileSystemCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private BaiduFileSystemCache cache;
	private int sid;

	// The class keeps its instance, path and server ids in statics: start each test from none.
	@Before
	public void setUp() throws Exception {
		// Any database held by the previous test's instance is closed before the instance is
		// dropped, so no open handle carries into the next test's folder.
		Field inst = BaiduFileSystemCache.class.getDeclaredField("inst");
		inst.setAccessible(true);
		Field db = BaiduFileSystemCache.class.getDeclaredField("db");
		db.setAccessible(true);
		BaiduFileSystemCache old = (BaiduFileSystemCache) inst.get(null);
		if (old != null && db.get(old) != null)
			((SQLiteDatabase) db.get(old)).close();
		inst.set(null, null);
		Field path = BaiduFileSystemCache.class.getDeclaredField("dbpath");
		path.setAccessible(true);
		path.set(null, null);
		// Clearing the id map keeps an id cached by an earlier test from answering getServerId.
		Field ids = BaiduFileSystemCache.class.getDeclaredField("server_ids");
		ids.setAccessible(true);
		((Map<?, ?>) ids.get(null)).clear();

		// The folder is not created here; the first test shows that instance() places
		// Baidu_cachedb inside it.
		dir = new File(tmp.getRoot(), "cache");
	}

	/**
	 * Order matters: the path is set before instance(), and the server is added before its id is
	 * asked for.
	 */
	private void open() {
		BaiduFileSystemCache.setPath(dir.getPath());
		cache = BaiduFileSystemCache.instance();
		cache.addServer("pan.one");
		sid = cache.getServerId("pan.one");
	}

	private static BaiduFileCacheEntry entry(String path, int isDir) {
		BaiduFileCacheEntry e = new BaiduFileCacheEntry();
		e.path = path;
		e.isDir = isDir;
		e.size = 10;
		e.url = "u" + path;
		e.hash = "h" + path;
		return e;
	}

	/**
	 * The id comes back through getPathId, so every caller of add also exercises lookup by path.
	 */
	private int add(String path, int isDir, int parentId) {
		BaiduFileCacheEntry e = entry(path, isDir);
		e.serverId = sid;
		e.parentId = parentId;
		cache.addFile(e);
		return cache.getPathId(sid, path);
	}

	@Test
	public void instanceOpensDatabaseUnderPathAndKeepsIt() {
		BaiduFileSystemCache.setPath(dir.getPath());
		BaiduFileSystemCache first = BaiduFileSystemCache.instance();
		assertTrue(new File(dir, "Baidu_cachedb").isFile());
		assertSame(first, BaiduFileSystemCache.instance());
	}

	@Test
	public void instanceWithoutPathIsInert() {
		BaiduFileSystemCache c = BaiduFileSystemCache.instance();
		c.addServer("pan.one");
		assertEquals(0, c.getServerId("pan.one"));
		assertEquals(0, c.getPathId(1, "/"));
		assertNull(c.getFile(1, "/"));
		assertNull(c.listFile(1, 0));
	}

	@Test
	public void instanceOpensAfterAnEarlierFailedOpen() throws Exception {
		File plain = tmp.newFile("plain");
		// plain is a regular file, so plain/sub cannot become a folder and the open fails. The
		// instance answers 0 rather than throwing, and the later open() with a usable path must
		// still succeed.
		BaiduFileSystemCache.setPath(new File(plain, "sub").getPath());
		BaiduFileSystemCache.instance().addServer("x");
		assertEquals(0, BaiduFileSystemCache.instance().getServerId("x"));

		open();
		assertNotEquals(0, sid);
		assertTrue(new File(dir, "Baidu_cachedb").isFile());
	}

	@Test
	public void serversGetOneIdEachAndAreDeletedWithTheirFiles() {
		open();
		assertNotEquals(0, sid);
		cache.addServer("pan.one");
		cache.addServer("pan.two");
		assertEquals(sid, cache.getServerId("pan.one"));
		assertNotEquals(sid, cache.getServerId("pan.two"));
		assertEquals(0, cache.getServerId("unknown"));

		// A root stored under the server is gone after delServer, as getPathId for it returns 0.
		add("/", 1, 0);
		cache.delServer("pan.one");
		assertEquals(0, cache.getServerId("pan.one"));
		assertEquals(0, cache.getPathId(sid, "/"));

		cache.addServer("pan.one");
		int old = sid;
		sid = cache.getServerId("pan.one");
		assertNotEquals(0, sid);
		// Re-adding a deleted server name yields a fresh id rather than the old one.
		assertNotEquals(old, sid);
		int root = add("/", 1, 0);
		add("/a", 0, root);
		assertEquals(1, cache.listFile(sid, root).size());
	}

	@Test
	public void addedEntryIsFoundByPathAndId() {
		open();
		int root = add("/", 1, 0);
		// The trailing slash is dropped when the path is stored: both "/a/b" and "/a/b/" find the
		// same id, and getFile returns path "/a/b". The url keeps "u/a/b/" because entry() built
		// it from the argument as given.
		int dirId = add("/a/b/", 1, root);
		assertNotEquals(0, root);
		assertEquals(dirId, cache.getPathId(sid, "/a/b"));
		assertEquals(root, cache.getPathId(sid, "/"));
		assertEquals(0, cache.getPathId(sid, "/missing"));

		BaiduFileCacheEntry byPath = cache.getFile(sid, "/a/b/");
		assertEquals(dirId, byPath.id);
		assertEquals("/a/b", byPath.path);
		BaiduFileCacheEntry byId = cache.getFile(sid, dirId);
		assertEquals("/a/b", byId.path);
		assertEquals(root, byId.parentId);
		assertEquals(1, byId.isDir);
		assertEquals("u/a/b/", byId.url);
		// dirId + 100 is an id that was never assigned, so no entry comes back.
		assertNull(cache.getFile(sid, dirId + 100));
	}

	@Test
	public void listFileKeysChildrenByPathAndIsNullWhenEmpty() {
		open();
		int root = add("/", 1, 0);
		int a = add("/a", 0, root);
		add("/d", 1, root);
		HashMap<String, BaiduFileCacheEntry> list = cache.listFile(sid, root);
		assertEquals(2, list.size());
		assertEquals(a, list.get("/a").id);
		assertEquals(1, list.get("/d").isDir);
		// A file with no children gives null, not an empty map.
		assertNull(cache.listFile(sid, a));
	}

	@Test
	public void udpateFileRewritesEntryById() {
		open();
		int root = add("/", 1, 0);
		BaiduFileCacheEntry e = cache.getFile(sid, add("/a", 0, root));
		e.size = 99;
		e.url = "new";
		e.hash = "h2";
		e.mtime = 7;
		e.present = 1;
		cache.udpateFile(e);
		BaiduFileCacheEntry got = cache.getFile(sid, e.id);
		assertEquals(99, got.size);
		assertEquals("new", got.url);
		assertEquals("h2", got.hash);
		assertEquals(7, got.mtime);
		assertEquals(1, got.present);
	}

	@Test
	public void deleteFileRemovesWholeSubtree() {
		open();
		int root = add("/", 1, 0);
		int d = add("/d", 1, root);
		int sub = add("/d/s", 1, d);
		add("/d/f", 0, d);
		add("/d/s/g", 0, sub);
		add("/keep", 0, root);
		// Deleting /d by path removes its child folder, its child file and the grandchild /d/s/g,
		// while /keep under the root stays.
		cache.deleteFile(sid, "/d");
		for (String p : new String[] { "/d", "/d/s", "/d/f", "/d/s/g" })
			assertEquals(p, 0, cache.getPathId(sid, p));
		assertNotEquals(0, cache.getPathId(sid, "/keep"));
	}

	@Test
	public void updateFilesSyncsListing() {
		open();
		int root = add("/", 1, 0);
		int same = add("/same", 0, root);
		int changed = add("/changed", 0, root);
		int gone = add("/gone", 0, root);
		int turned = add("/turned", 1, root);
		add("/turned/x", 0, turned);

		// The listing covers each sync case. /same matches its stored entry, /changed has a new
		// size, and /gone is absent, so it is removed. /turned changes from folder to file, which
		// drops its child /turned/x. /new is not yet stored.
		HashMap<String, BaiduFileCacheEntry> v = new HashMap<String, BaiduFileCacheEntry>();
		BaiduFileCacheEntry e = entry("/same", 0);
		e.checktime = 5;
		v.put(e.path, e);
		e = entry("/changed", 0);
		e.size = 42;
		v.put(e.path, e);
		v.put("/turned", entry("/turned", 0));
		e = entry("/new", 1);
		e.url = null;
		v.put(e.path, e);
		cache.updateFiles(sid, root, v);

		HashMap<String, BaiduFileCacheEntry> list = cache.listFile(sid, root);
		assertEquals(4, list.size());
		assertEquals(same, list.get("/same").id);
		// The listing's checktime of 5 is not written for an entry that already matches, so the
		// stored 0 remains.
		assertEquals(0, list.get("/same").checktime);
		assertEquals(changed, list.get("/changed").id);
		assertEquals(42, list.get("/changed").size);
		assertNotNull(list.get("/new"));
		assertEquals(0, cache.getPathId(sid, "/gone"));
		assertNull(cache.getFile(sid, gone));
		assertEquals(0, list.get("/turned").isDir);
		assertEquals(0, cache.getPathId(sid, "/turned/x"));

		// the same listing again, with the default null url, leaves the entry as it is
		int added = list.get("/new").id;
		// Syncing the same listing a second time keeps /new under its first id instead of
		// re-adding it.
		cache.updateFiles(sid, root, v);
		assertEquals(added, cache.getPathId(sid, "/new"));
	}

	@Test
	public void countsFoldersAtEveryDepthAndOnlyDirectFiles() {
		open();
		int root = add("/", 1, 0);
		int a = add("/a", 1, root);
		int b = add("/b", 1, root);
		add("/a/a1", 1, a);
		add("/b/b1", 1, b);
		add("/f", 0, root);
		add("/a/f", 0, a);
		// Folders are counted at every depth: /a, /b, /a/a1 and /b/b1 make 4. Files are counted
		// only directly under the root, so /f counts and /a/f does not, giving 1.
		assertEquals(4, cache.countSubFolders(sid, root));
		assertEquals(1, cache.countSubFiles(sid, root));
	}
}
