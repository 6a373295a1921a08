package org.syrorio.datanet.registry;

import org.syrorio.sc.boundry.utils.EventLogDB;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

/*
 * The registry's tables: repositories, DO metas by doId, and the log of DO events.
 * */
public class Storage {
    public static final RocksDBUtil repoTable = RocksDBUtil.loadDB("./repoTable", false);
    public static final RocksDBUtil metaDoTable = RocksDBUtil.loadDB("./metaDoTable", false);
    public static final EventLogDB doEventTable = new EventLogDB("./doEventTable");
}
