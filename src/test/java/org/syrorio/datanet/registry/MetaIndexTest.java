/*
 * Checks MetaIndex matching on two metas in a store at ./metaIndex-test, with title configured as
 * text and owner as string; both metas are rewritten under the same doIds on every run.
 */
package org.syrorio.datanet.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class MetaIndexTest {
    /**
     * If the store already holds a configuration, that one is used instead of this array.
     */
    final MetaIndex index = new MetaIndex("./metaIndex-test",
            JsonParser.parseString("[{key:'title',type:'text'},{key:'owner',type:'string'}]").getAsJsonArray());

    /**
     * Returns only the total of the first page of up to 10.
     */
    int total(String key, String value, String type) {
        return index.search(List.of(new MetaIndex.SearchEntry(key, value, type)), 0, 10).get("total").getAsInt();
    }

    @Test
    void stringMatchesAnEqualValueTextOneThatContainsItAndOtherKeysOrTypesThrow() {
        index.indexDoMeta(JsonParser.parseString("{doId:'r/a',title:'Rain in May',owner:'ann'}").getAsJsonObject());
        index.indexDoMeta(JsonParser.parseString("{doId:'r/b',title:'Drought',owner:'annie'}").getAsJsonObject());
        // As "string", "ann" equals r/a's owner but not "annie".
        assertEquals(1, total("owner", "ann", "string"));
        // The entry's own type is used, so "Rain" as "string" does not equal "Rain in May", though
        // as "text" it is contained.
        assertEquals(0, total("title", "Rain", "string"));
        assertEquals(1, total("title", "Rain", "text"));
        // color is not configured and fuzzy is not a type; both are refused before any scan.
        assertThrows(IllegalArgumentException.class, () -> total("color", "red", "string"));
        assertThrows(IllegalArgumentException.class, () -> total("title", "red", "fuzzy"));
    }
}
