/*
 * Keeps DO metadata in a RocksDB store and answers field queries by scanning every stored meta.
 * The index configuration, key to type, is persisted under one key and mirrored in keyToType; the
 * constructor loads it, falling back to the given initial keys, and passes it through
 * configDoIndex so the same type check applies. indexDoMeta and deleteDO write and remove metas
 * under the "do:" prefix, and search, getDoCount and deleteAllDoFromRepo read them back through
 * metas(), a prefix scan in key order. No per-key structure is built: the configuration only
 * decides which keys a query may name.
 */
package org.syrorio.datanet.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.rocksdb.RocksIterator;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

/*
 * MetaIndex 按配置的键索引 DO 元数据并检索.
 * Its store at path keeps the index configuration under "config" ([{key, type}]) and each DO meta
 * under "do:" + its doId. A "string" key matches an equal value, a "text" key one that contains it.
 * */
public class MetaIndex {
    private static final String CONFIG_KEY = "config";
    private static final String META_PREFIX = "do:";
    /**
     * The only accepted types; any other throws in both configDoIndex and search.
     */
    private static final List<String> TYPES = List.of("string", "text");

    private final RocksDBUtil store;
    /**
     * Replaced as a whole by configDoIndex and kept sorted by key.
     */
    private Map<String, String> keyToType = new TreeMap<>();

    /**
     * One query term. The type is given by the caller and may differ from the key's configured
     * type, so a text key can be matched as "string".
     */
    public static class SearchEntry {
        final String key;
        final String value;
        final String type;

        public SearchEntry(String key, String value, String type) {
            this.key = key;
            this.value = value;
            this.type = type;
        }
    }

    /**
     * A stored configuration wins over initialIndexKeys, which are only used, and then persisted,
     * when the store has none. Each element needs "key" and "type", a repeated key keeps its last
     * type, and an unknown type makes the constructor throw.
     */
    public MetaIndex(String path, JsonArray initialIndexKeys) {
        store = RocksDBUtil.loadDB(path, false);
        String stored = store.get(CONFIG_KEY);
        JsonArray config = stored == null ? initialIndexKeys : JsonParser.parseString(stored).getAsJsonArray();
        Map<String, String> map = new HashMap<>();
        for (JsonElement element : config)
            map.put(element.getAsJsonObject().get("key").getAsString(), element.getAsJsonObject().get("type").getAsString());
        configDoIndex(map);
    }

    /**
     * Counts all metas by a full scan of the prefix.
     */
    public int getDoCount() {
        return metas().size();
    }

    /*
     * Replaces the configuration; an unknown type throws and changes nothing.
     * */
    public void configDoIndex(Map<String, String> keyToType) {
        // The whole configuration is checked before anything is written, so {title: text, year:
        // fuzzy} throws and leaves both the store and keyToType as they were.
        JsonArray config = new JsonArray();
        for (Map.Entry<String, String> entry : keyToType.entrySet()) {
            if (!TYPES.contains(entry.getValue()))
                throw new IllegalArgumentException("unknown type: " + entry.getValue());
            JsonObject record = new JsonObject();
            record.addProperty("key", entry.getKey());
            record.addProperty("type", entry.getValue());
            config.add(record);
        }
        store.put(CONFIG_KEY, config.toString());
        // Copied, so later changes to the caller's map do not reach the index.
        this.keyToType = new TreeMap<>(keyToType);
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public Map<String, String> getDoIndex() {
        return keyToType;
    }

    /*
     * Matches in doId order; data holds those at [offset, offset + count).
     * */
    public JsonObject search(List<SearchEntry> entries, int offset, int count) {
        // Every term is checked before the scan, so a bad query returns nothing partial.
        for (SearchEntry entry : entries) {
            if (!keyToType.containsKey(entry.key))
                throw new IllegalArgumentException("key not indexed: " + entry.key);
            if (!TYPES.contains(entry.type))
                throw new IllegalArgumentException("unknown type: " + entry.type);
        }
        JsonArray data = new JsonArray();
        int total = 0;
        // total counts every match while data takes only match positions in [offset, offset +
        // count). For three matches, offset 1 and count 1, only position 1 is kept and total is 3.
        // An empty entry list matches every meta. Comparing total - offset with count avoids
        // overflowing offset + count when count is Integer.MAX_VALUE.
        for (JsonObject meta : metas()) {
            if (!entries.stream().allMatch(entry -> matches(meta, entry)))
                continue;
            if (total >= offset && total - offset < count)
                data.add(meta);
            total++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("total", total);
        result.add("data", data);
        return result;
    }

    /*
     * Each key matched by its configured type; all matches.
     * */
    public JsonObject search(Map<String, String> queries) {
        List<SearchEntry> entries = new ArrayList<>();
        // Each key takes its configured type; an unconfigured key gets null, but the key check
        // runs first and throws "key not indexed".
        queries.forEach((key, value) -> entries.add(new SearchEntry(key, value, keyToType.get(key))));
        return search(entries, 0, Integer.MAX_VALUE);
    }

    public void indexDoMeta(JsonObject doMeta) {
        // The meta must have a doId, and a later meta with the same doId replaces the earlier one.
        store.put(META_PREFIX + doMeta.get("doId").getAsString(), doMeta.toString());
    }

    public void deleteDO(String doId) {
        store.delete(META_PREFIX + doId);
    }

    /**
     * Metas lacking fromRepo are kept; deleting is safe here because metas() has already copied
     * the entries into a list.
     */
    public void deleteAllDoFromRepo(String repoId) {
        for (JsonObject meta : metas())
            if (meta.has("fromRepo") && meta.get("fromRepo").getAsString().equals(repoId))
                deleteDO(meta.get("doId").getAsString());
    }

    /**
     * A missing or JSON-null field never matches. A non-primitive field is compared as its JSON
     * text, so a "text" term can match inside a nested object. Both comparisons are
     * case-sensitive.
     */
    private static boolean matches(JsonObject meta, SearchEntry entry) {
        JsonElement field = meta.get(entry.key);
        if (field == null || field.isJsonNull())
            return false;
        String value = field.isJsonPrimitive() ? field.getAsString() : field.toString();
        return entry.type.equals("string") ? value.equals(entry.value) : value.contains(entry.value);
    }

    private List<JsonObject> metas() {
        List<JsonObject> metas = new ArrayList<>();
        // The scan seeks to the first key at or after "do:" and stops at the first key without
        // that prefix; try-with-resources closes the iterator.
        try (RocksIterator iter = store.newIterator()) {
            iter.seek(META_PREFIX.getBytes(StandardCharsets.UTF_8));
            for (; iter.isValid() && new String(iter.key(), StandardCharsets.UTF_8).startsWith(META_PREFIX); iter.next())
                metas.add(JsonParser.parseString(new String(iter.value(), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return metas;
    }
}
