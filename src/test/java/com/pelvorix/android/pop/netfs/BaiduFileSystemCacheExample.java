/*
 * Runs the cache once on a fresh temporary folder and prints what it then holds. The database path
 * is set before instance() is first called; the test file shows that without a path the instance
 * stores nothing. One server is registered, and a root folder entry is added and its id read back
 * by path. A three-entry listing is synced under that root with updateFiles, and its children and
 * counts are read back.
 */
package com.pelvorix.android.pop.netfs;

import com.pelvorix.android.pop.netfs.BaiduFileSystemCache.BaiduFileCacheEntry;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller of the cache, run under Robolectric as its Android host (see README): it syncs a small
 * listing into a root folder and prints what the cache then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduFileSystemCacheExample {
	@Test
	public void run() throws Exception {
		BaiduFileSystemCache.setPath(Files.createTempDirectory("netfs").toString());
		BaiduFileSystemCache cache = BaiduFileSystemCache.instance();
		cache.addServer("pan.example");
		int serverId = cache.getServerId("pan.example");

		BaiduFileCacheEntry root = new BaiduFileCacheEntry();
		root.serverId = serverId;
		root.path = "/";
		root.isDir = 1;
		cache.addFile(root);
		// The root's id is looked up by server and path after addFile, and it serves as the parent
		// that the listing is synced under.
		int rootId = cache.getPathId(serverId, "/");

		HashMap<String, BaiduFileCacheEntry> listing = new HashMap<String, BaiduFileCacheEntry>();
		String[] paths = { "/photos", "/music", "/notes.txt" };
		for (int i = 0; i < paths.length; i++) {
			BaiduFileCacheEntry e = new BaiduFileCacheEntry();
			e.path = paths[i];
			e.isDir = paths[i].contains(".") ? 0 : 1;
			e.size = e.isDir == 1 ? 0 : 1024;
			e.url = "";
			// Keys are the entry paths, matching the keys listFile returns.
			listing.put(e.path, e);
		}
		cache.updateFiles(serverId, rootId, listing);

		System.out.println("server " + serverId + ", root id " + rootId);
		for (BaiduFileCacheEntry e : cache.listFile(serverId, rootId).values())
			System.out.println("  " + e.path + (e.isDir == 1 ? " (folder)" : " (file, " + e.size + " bytes)")
					+ " id " + e.id);
		System.out.println("folders: " + cache.countSubFolders(serverId, rootId)
				+ ", files: " + cache.countSubFiles(serverId, rootId));
	}
}
