/*
 * Supplies find-and-replace helpers: matches() collects start offsets of a query in a body, and
 * preview() turns those offsets into one context line per hit showing the planned replacement.
 * preview needs offsets that index the original body, which the length check in matches() keeps
 * true.
 */
package net.fenmeno.notes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure helpers for find and replace. */
final class Replace {
    private Replace() {}

    /**
     * Returns at most cap non-overlapping starts, scanning left to right; a null or empty query,
     * or a null body, gives an empty list.
     */
    static List<Integer> matches(String body, String query, int cap) {
        List<Integer> out = new ArrayList<>();
        if (query == null || query.isEmpty() || body == null) return out;
        String hay = body.toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        // Case-insensitive only when lower-casing keeps offsets aligned with the original body.
        if (hay.length() != body.length() || needle.length() != query.length()) {
            hay = body;
            needle = query;
        }
        // Each search resumes after the whole match, so "aa" in "aaaa" finds 0 and 2, not 1.
        for (int at = hay.indexOf(needle); at >= 0 && out.size() < cap;
             at = hay.indexOf(needle, at + needle.length())) out.add(at);
        return out;
    }

    /**
     * Each line shows up to 24 characters of context on each side, with newlines flattened and "…"
     * wherever text was cut.
     */
    static String preview(String body, List<Integer> starts, int length,
                          String replacement, int shown) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(shown, starts.size()); i++) {
            int at = starts.get(i);
            int from = Math.max(0, at - 24);
            int to = Math.min(body.length(), at + length + 24);
            out.append(from > 0 ? "…" : "")
                .append(body.substring(from, at).replace('\n', ' ')).append("[")
                .append(body, at, at + length).append(" → ")
                .append(replacement).append("]")
                .append(body.substring(at + length, to).replace('\n', ' '))
                .append(to < body.length() ? "…" : "")
                .append("\n");
        }
        // With 7 starts and shown set to 5, the tail reads "…and 2 more".
        if (starts.size() > shown)
            out.append("…and ").append(starts.size() - shown).append(" more");
        return out.toString().trim();
    }
}
