package net.fenmeno.notes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link helpers for note bodies.
 *
 *   [title](note://<id>)        a pointer to another note by id
 *   [[Note name]]               a wiki link, resolved by normalised name
 *   ![[Note name]]              an embed on a line of its own
 *   - [ ] Pick up the dry cat   a task that can be ticked
 */
final class NoteLinks {
    private NoteLinks() {}

    /**
     * The id is capped at 18 digits so Long.parseLong cannot overflow; anything longer or with
     * other text fails to match and idOf returns -1.
     */
    private static final Pattern URL = Pattern.compile("^note://(\\d{1,18})$");
    private static final Pattern IN_TEXT = Pattern.compile("\\]\\(note://(\\d{1,18})\\)");
    /**
     * Wiki link: [[Name]], [[Name|alias]], [[Name#Heading]] and [[Name#^block-id]]. The note part
     * is never empty and never spans a newline.
     */
    static final Pattern WIKI = Pattern.compile("\\[\\[([^\\]\\n|#^]+)(#\\^?[^\\]\\n|]*)?(?:\\|([^\\]\\n]*))?\\]\\]");
    /** ![[transclusion]] on a line of its own. */
    static final Pattern EMBED_LINE =
        Pattern.compile("^\\s*!\\[\\[([^\\]\\n]+)\\]\\]\\s*$", Pattern.MULTILINE);
    /** "- [ ] text" / "* [x] text" / "+ [X] text": prefix, mark, closing bracket and the task text. */
    private static final Pattern TASK_LINE =
        Pattern.compile("^(\\s*[-*+]\\s+\\[)([ xX])(\\]\\s+)(.*)$");

    /**
     * Returns -1 for null, a malformed href or one with more than 18 digits; surrounding
     * whitespace is ignored.
     */
    static long idOf(String href) {
        if (href == null) return -1;
        Matcher m = URL.matcher(href.trim());
        return m.matches() ? Long.parseLong(m.group(1)) : -1;
    }

    /** A titled pointer; brackets in the title are turned into parentheses and long titles are cut. */
    static String link(String title, long id) {
        // Brackets become parentheses so the title cannot close the link text early; runs of
        // whitespace, newlines included, collapse to one space.
        String t = title == null ? "" : title.replace('[', '(').replace(']', ')')
            .replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) t = "Untitled note";
        // A 75-character title keeps its first 60 characters and gains an ellipsis, so the link
        // text is at most 61 characters.
        if (t.length() > 60) t = t.substring(0, 60) + "…";
        return "[" + t + "](note://" + id + ")";
    }

    /** Every linked id in a chunk of text, in order of first appearance. */
    static Set<Long> ids(CharSequence body) {
        Set<Long> out = new LinkedHashSet<>();
        if (body == null) return out;
        Matcher m = IN_TEXT.matcher(body);
        while (m.find()) out.add(Long.parseLong(m.group(1)));
        return out;
    }

    /** A LIKE fragment that finds a link to this id. */
    static String likePattern(long id) { return "%](note://" + id + ")%"; }

    /** The key a [[wiki]] target resolves by: leading '#'s dropped, trimmed and lower-cased. */
    static String norm(String s) {
        if (s == null) return "";
        return s.replaceFirst("^#+\\s*", "").trim().toLowerCase(Locale.ROOT);
    }

    /** Does any [[target]] in the body name this entry? Only the part before a fragment counts. */
    static boolean linksTo(CharSequence body, String needle) {
        // An empty or all-'#' needle normalises to "" and matches nothing rather than every link.
        needle = norm(needle);
        if (needle.isEmpty() || body == null) return false;
        Matcher m = WIKI.matcher(body);
        while (m.find()) if (norm(m.group(1)).equals(needle)) return true;
        return false;
    }

    /** Word-bounded, case-insensitive occurrences of the term outside front matter, wiki links,
     *  markdown links, code spans and raw URLs. Terms shorter than three characters find nothing. */
    static List<int[]> mentions(String body, String term) {
        List<int[]> hits = new ArrayList<>();
        term = term == null ? "" : term.replaceFirst("^#+\\s*", "").trim();
        if (term.length() < 3 || body == null) return hits;
        // A character is barred if it is front matter or lies inside a wiki link, markdown link,
        // code span or URL; a hit touching any barred character is dropped.
        boolean[] barred = new boolean[body.length()];
        int from = Md.frontmatterEnd(body);
        for (int i = 0; i < from; i++) barred[i] = true;
        // Everything that is already a link or literal code is off limits.
        Matcher spans = Pattern.compile(
            "\\[\\[[^\\]\\n]*\\]\\]|\\[[^\\]\\n]*\\]\\([^)\\s]*\\)|`[^`\\n]*`|https?://\\S+")
            .matcher(body);
        while (spans.find()) for (int i = spans.start(); i < spans.end(); i++) barred[i] = true;
        // The lookarounds stand in for \b so letters, digits and '_' on either side block a hit in
        // any script; the term is quoted, so regex characters in it are literal.
        Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(term)
            + "(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(body);
        scan: while (m.find()) {
            for (int i = m.start(); i < m.end(); i++) if (barred[i]) continue scan;
            hits.add(new int[]{ m.start(), m.end() });
        }
        return hits;
    }

    /** The body with every {@link #mentions} hit turned into [[target]] or [[target|display]]. */
    static String linkMentions(String body, String target) {
        // The leading '#'s are stripped before the search and the link, so "# Cat" produces
        // [[Cat]].
        target = target.replaceFirst("^#+\\s*", "").trim();
        List<int[]> hits = mentions(body, target);
        if (hits.isEmpty()) return body;
        StringBuilder b = new StringBuilder(body);
        // Replacing from the last hit backwards keeps the earlier offsets valid while each
        // replacement changes the length.
        for (int i = hits.size() - 1; i >= 0; i--) {
            int s = hits.get(i)[0], e = hits.get(i)[1];
            String text = body.substring(s, e);
            // A hit with different case keeps its original text as the alias, e.g. "cat" becomes
            // [[Cat|cat]].
            String link = text.equals(target) ? "[[" + target + "]]" : "[[" + target + "|" + text + "]]";
            b.replace(s, e, link);
        }
        return b.toString();
    }

    /** The text under a heading or ^block anchor; the whole body (without front matter) when there is
     *  no fragment. */
    static String section(String body, String fragment) {
        if (body == null) return null;
        String b = body.substring(Md.frontmatterEnd(body));   // front matter is never part of a section
        // A fragment of "#" or shorter names nothing, so the whole body without front matter is
        // returned.
        if (fragment == null || fragment.length() < 2) return b.trim();
        String[] lines = b.split("\n", -1);
        if (fragment.startsWith("#^")) {
            String id = "^" + fragment.substring(2).trim();
            for (String line : lines) {
                String t = line.trim();
                // A block id counts only as the whole line or after a space, so "x^abc" does not
                // match "^abc"; the anchor is removed from the returned text.
                if (t.endsWith(" " + id) || t.equals(id)) {
                    return t.substring(0, t.length() - id.length()).trim();
                }
            }
            return null;
        }
        String want = fragment.substring(1).trim().toLowerCase(Locale.ROOT);
        Pattern hd = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
        for (int i = 0; i < lines.length; i++) {
            Matcher h = hd.matcher(lines[i]);
            if (!h.matches() || !h.group(2).trim().toLowerCase(Locale.ROOT).equals(want))
                continue;
            int lvl = h.group(1).length();
            StringBuilder out = new StringBuilder(lines[i]);
            for (int j = i + 1; j < lines.length; j++) {
                Matcher n = hd.matcher(lines[j]);
                // A section runs until the next heading at the same or a higher level; deeper
                // subheadings stay in it.
                if (n.matches() && n.group(1).length() <= lvl) break;
                out.append('\n').append(lines[j]);
            }
            return out.toString().trim();
        }
        return null;
    }

    /** One task in the body: where it sits, and its text. */
    static final class Task {
        final int line; final String text;
        Task(int line, String text) { this.line = line; this.text = text; }
    }

    /** Every unchecked task in the body, in reading order. Fenced code is skipped so an example
     *  like "- [ ]" inside ``` can never be ticked by accident. */
    static List<Task> tasks(String body) {
        List<Task> out = new ArrayList<>();
        if (body == null) return out;
        String[] lines = body.split("\n", -1);
        boolean fenced = false;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            // A line starting with ``` flips the fence state and is never a task itself; an
            // unclosed fence hides everything after it.
            if (l.trim().startsWith("```")) { fenced = !fenced; continue; }
            if (fenced) continue;
            Matcher m = TASK_LINE.matcher(l);
            // Ticked tasks and tasks with blank text are skipped.
            if (!m.matches() || !m.group(2).equals(" ") || m.group(4).trim().isEmpty()) continue;
            // The index is the line in the body as split on '\n', and tick expects it on the same
            // terms.
            out.add(new Task(i, m.group(4).trim()));
        }
        return out;
    }

    /** Toggle the checkbox on the task the user tapped. The text is checked as well as the line
     *  index, so an edit that slipped in between render and tap cannot tick the wrong box. */
    static String tick(String body, int atLine, String taskText, boolean checked) {
        String[] lines = body.split("\n", -1);
        // If the line no longer holds this task, the first line outside fenced code with the same
        // text is used; with duplicate texts that may be a different copy.
        if (atLine < 0 || atLine >= lines.length || !same(lines[atLine], taskText)) {
            atLine = -1;
            boolean fenced = false;
            for (int i = 0; i < lines.length; i++)
                if (lines[i].trim().startsWith("```")) fenced = !fenced;
                else if (!fenced && same(lines[i], taskText)) { atLine = i; break; }
        }
        if (atLine < 0) return null;                       // the task is gone
        Matcher m = TASK_LINE.matcher(lines[atLine]);
        if (!m.matches()) return null;
        // Only the mark changes; prefix, spacing and text are kept exactly.
        lines[atLine] = m.group(1) + (checked ? "x" : " ") + m.group(3) + m.group(4);
        return String.join("\n", lines);
    }

    private static boolean same(String line, String taskText) {
        Matcher m = TASK_LINE.matcher(line);
        return m.matches() && m.group(4).trim().equals(taskText);
    }

    /** SQL LIKE fragment matching the text anywhere, with LIKE wildcards escaped. */
    static String likeContains(String s) {
        // The backslash is escaped first so the escapes added for '%' and '_' are not doubled; the
        // query needs ESCAPE '\' for these to work.
        return "%" + s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}
