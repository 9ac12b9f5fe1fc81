package com.velbetec.speechtrainer.unit.builders;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts the server sends as lines of a number, a tab and the text: unit names by unit id, or a
 * unit's strings by string id.
 */
public class DownloadResult {

    public static class Entry {
        public final int key;
        public final String value;

        public Entry(int key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void parse(String text) {
        entries.clear();
        for (String line : text.split("\r?\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                entries.add(new Entry(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1)));
            }
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
