/*
 * Map capped at maxSize entries: after each insertion the eldest entry by insertion order is
 * dropped while size exceeds the cap.
 */
package com.privinex.piqup;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LimitedLinkedHashMap(final int maxSize) {
        super(maxSize + 1);
        this.maxSize = maxSize;
    }

    // 上限を超えたら最も古いエントリを削除する
    @Override
    protected boolean removeEldestEntry(final java.util.Map.Entry eldest) {
        return size() > this.maxSize;
    }
}
