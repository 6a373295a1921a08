package org.syrorio.datanet.registry;

import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class CountStorage {
    /*
     * Opens the table of page counts, each set to "0" where it is absent.
     * */
    public static RocksDBUtil initCountTable() {
        RocksDBUtil countTable = RocksDBUtil.loadDB("./countTable", false);
        for (String key : new String[]{"updateCount", "searchCount", "repoCount"})
            if (countTable.get(key) == null)
                countTable.put(key, "0");
        return countTable;
    }
}
