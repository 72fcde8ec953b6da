/*
 * Holds one shared StringListCache. Its names list grows through addUnique, which skips repeats of
 * non-empty strings; aliases and tags are public lists with no logic attached.
 */
package com.privirix.qcsdk.billing;

import java.util.ArrayList;

public class StringCacheHolder {

    public static StringListCache cache = new StringListCache();

    public static class StringListCache {

        public ArrayList<String> names = new ArrayList<>(2);
        public ArrayList<String> aliases = new ArrayList<>(2);
        public ArrayList<String> tags = new ArrayList<>(1);

        // Empty strings are always added; other names only once.
        public synchronized void addUnique(String name) {
            // A null name takes the duplicate check like any non-empty value, so it is added only
            // once.
            if (!"".equals(name)) {
                if (this.names.contains(name))
                    return;
            }
            this.names.add(name);
        }
    }
}
