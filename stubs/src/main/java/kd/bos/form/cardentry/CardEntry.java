// Stand-in for the platform's CardEntry: an entry shown as cards, each card's children shown or hidden by row.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<Integer, TreeSet<String>> hiddenChildren = new TreeMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        TreeSet<String> hidden = hiddenChildren.computeIfAbsent(row, r -> new TreeSet<>());
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public String state() {
        StringBuilder out = new StringBuilder("cards");
        hiddenChildren.forEach((row, keys) -> out.append("\n    [").append(row).append("] hidden ").append(keys));
        return out.toString();
    }
}
