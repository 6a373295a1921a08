// Stand-in for the contract engine's labelled event log, on a RocksDBUtil: each value is kept
// under its sequence number and label, in the order it was put.
package org.syrorio.sc.boundry.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.rocksdb.RocksIterator;

public class EventLogDB {
    private final RocksDBUtil db;
    private long next;

    public EventLogDB(String path) {
        db = RocksDBUtil.loadDB(path, false);
        next = getSize(null);
    }

    public synchronized void put(String label, String value) {
        db.put(String.format("%019d:%s", next++, label), value);
    }

    public long getSize(String label) {
        return query(label, 0, Long.MAX_VALUE, null);
    }

    public List<JsonObject> queryByOffset(String label, long from, long to) {
        List<JsonObject> result = new ArrayList<>();
        query(label, from, to, result);
        return result;
    }

    // Walks the values with that label (null: all) and collects those at [from, to); returns how many it saw.
    private long query(String label, long from, long to, List<JsonObject> result) {
        long index = 0;
        try (RocksIterator iter = db.newIterator()) {
            for (iter.seekToFirst(); iter.isValid() && index < to; iter.next()) {
                String key = new String(iter.key(), StandardCharsets.UTF_8);
                if (label != null && !key.substring(key.indexOf(':') + 1).equals(label))
                    continue;
                if (result != null && index >= from)
                    result.add(JsonParser.parseString(new String(iter.value(), StandardCharsets.UTF_8)).getAsJsonObject());
                index++;
            }
        }
        return index;
    }
}
