// Stand-in for the contract engine's RocksDBUtil: a string table on a real RocksDB.
package org.syrorio.sc.boundry.utils;

import java.nio.charset.StandardCharsets;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

public class RocksDBUtil {
    private final RocksDB db;

    private RocksDBUtil(RocksDB db) {
        this.db = db;
    }

    public static RocksDBUtil loadDB(String path, boolean readOnly) {
        RocksDB.loadLibrary();
        try (Options options = new Options().setCreateIfMissing(true)) {
            return new RocksDBUtil(readOnly ? RocksDB.openReadOnly(options, path) : RocksDB.open(options, path));
        } catch (RocksDBException e) {
            throw new IllegalStateException("cannot open " + path, e);
        }
    }

    public String get(String key) {
        try {
            byte[] value = db.get(bytes(key));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        try {
            db.put(bytes(key), bytes(value));
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String key) {
        try {
            db.delete(bytes(key));
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public RocksIterator newIterator() {
        return db.newIterator();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
