/*
 * Writes a read record and a File to a persisted LRU cache, dumps it, and loads a second cacher
 * from the same path: the record comes back, and the entry of the other class is not loaded.
 */
package com.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalratec.modal.ReadRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.Serializable;

/** The shelf's persisted cache, on storage that other apps can write. */
@RunWith(RobolectricTestRunner.class)
public class MemCacherTest {
    @Test
    public void readsBackTheRecordsAndSkipsAnEntryOfAnotherClass() {
        // Both cachers use the same path, type and capacity of 10, so the second reads what dump
        // wrote.
        MemCacher<String, Serializable> cacher = new MemCacher<>("cache/test_cache", Cacher.CacheType.LRUCache, 10);
        cacher.set("1001", new ReadRecord("1001"));
        cacher.set("path", new File("books/1001.txt"));
        cacher.dump();

        MemCacher<String, Serializable> loaded = new MemCacher<>("cache/test_cache", Cacher.CacheType.LRUCache, 10);
        assertEquals("1001", ((ReadRecord) loaded.get("1001")).getId());
        assertFalse(loaded.isIn("path"));
    }
}
