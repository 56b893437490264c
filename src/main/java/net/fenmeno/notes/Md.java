package net.fenmeno.notes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markdown rendering for the note body. {@code render()} is a pure function from a markdown
 * string to a display string plus a list of styling {@link Span}s.
 *
 * <p>Supported: headings, bold, italic, strikethrough, inline code, fenced code blocks, block
 * quotes, bullet, numbered and task lists, rules, YAML frontmatter as a property table, wiki
 * links, aliased wiki links, anchored wiki links, markdown links, wiki embeds, block-level image
 * embeds and fold markers.
 */
final class Md {

    static final int H = 1, BOLD = 2, ITALIC = 3, CODE = 4, BLOCK = 5, QUOTE = 6, LINK = 7,
        RULE = 8, STRIKE = 9, FOLD = 10, PROPKEY = 11, PROPS = 12, EMBED = 13, IMAGE = 14;

    /** Renderer output: display text plus the styling spans over it. */
    static final class Result {
        final String text;
        final List<Span> spans;
        Result(String text, List<Span> spans) {
            this.text = text;
            this.spans = spans;
        }
    }

    /**
     * A styling/click range. {@code type} is one of the constants above; {@code level} carries the
     * heading depth for H spans; {@code url} is set for LINK spans (wiki links use the
     * {@code wiki:Title} pseudo-URL scheme) and holds the attachment file name for IMAGE spans.
     */
    static final class Span {
        final int type, start, end, level;
        final String url;
        int line = -1;
        Span(int type, int start, int end, int level, String url) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.level = level;
            this.url = url;
        }
        Span at(int line) {
            this.line = line;
            return this;
        }
    }

    /** Block-level image embed on its own line: group 1 is the caption, group 2 the attachment
     * file name. */
    static final Pattern IMG_LINE =
        Pattern.compile("^\\s*!\\[([^\\]\\n]*)\\]\\(att:([A-Za-z0-9-]{1,64}\\.jpg)\\)\\s*$");

    private static final Pattern HEAD = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    private static final Pattern NUM = Pattern.compile("^(\\s*)(\\d{1,9})[.)]\\s+(.*)$");
    private static final Pattern TASK = Pattern.compile("^\\[([ xX])\\]\\s+(.*)$");
    private static final Pattern RULE_LINE = Pattern.compile("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$");
    /** Alternation order: code, wiki, link, bold, __bold, ~~strike~~, *italic*, _italic_. */
    private static final Pattern INLINE = Pattern.compile(
        "`([^`\\n]+)`" +
        "|\\[\\[([^\\]\\n|#^]+)(#\\^?[^\\]\\n|]*)?(?:\\|([^\\]\\n]*))?\\]\\]" +
        "|\\[([^\\]\\n]+)\\]\\(([^)\\s]+)\\)" +
        "|\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*" +
        "|__(?=\\S)(.+?)(?<=\\S)__" +
        "|~~(?=\\S)(.+?)(?<=\\S)~~" +
        "|(?<![*\\w])\\*(?=\\S)([^*\\n]+?)(?<=\\S)\\*(?!\\*)" +
        "|(?<![_\\w])_(?=\\S)([^_\\n]+?)(?<=\\S)_(?![_\\w])");
    /** A trailing {@code ^id} block anchor, hidden from display. */
    private static final Pattern BLOCK_ID = Pattern.compile("\\s\\^[A-Za-z0-9-]{1,40}\\s*$");
    private static final Pattern PROP = Pattern.compile("^([A-Za-z0-9_][\\w .-]{0,40}):\\s*(.*)$");
    private static final Pattern PROP_ITEM = Pattern.compile("^\\s+-\\s+(.*)$");

    /**
     * Wiki-embed targets resolved to content at render time. {@code get} returns null when the
     * target does not exist, its content otherwise; a null {@code Embeds} disables embed rendering.
     */
    interface Embeds {
        String get(String target);
    }

    /** Render a markdown note to display text and styling spans. Pure string work; no Android UI. */
    static Result render(String md) {
        return render(md, null, null);
    }

    /**
     * Length of the YAML frontmatter block at the start of {@code s}, including its closing
     * fence line, 0 when there is none.
     *
     * <p>The closing fence must exist and be a line that is exactly {@code ---} or YAML's
     * alternate {@code ...}; a front matter that runs to EOF without its fence is rejected.
     * The line count between fences is capped at 80.
     */
    static int frontmatterEnd(String s) {
        // Only a file whose very first line is "---" can have front matter.
        if (s == null || (!s.startsWith("---\n") && !s.startsWith("---\r\n"))) return 0;
        int pos = s.indexOf('\n') + 1;
        for (int lines = 0; pos < s.length(); lines++) {
            // More than 80 lines without a closing fence is not treated as front matter.
            if (lines > 80) return 0;
            int nl = s.indexOf('\n', pos);
            if (nl < 0) nl = s.length();
            String line = s.substring(pos, nl).trim();
            // The returned length includes the closing fence's newline, clamped when the fence is
            // the last line with no newline.
            if (line.equals("---") || line.equals("...")) return Math.min(s.length(), nl + 1);
            pos = nl + 1;
        }
        return 0; // no closing fence before EOF: not valid front matter
    }

    /** Strip YAML scalar/flow-sequence decoration: trim, surrounding quotes, [a, b] brackets. */
    private static String unq(String v) {
        v = v.trim();
        if (v.length() >= 2 && ((v.startsWith("\"") && v.endsWith("\""))
            || (v.startsWith("'") && v.endsWith("'"))))
            v = v.substring(1, v.length() - 1);
        if (v.startsWith("[") && v.endsWith("]")) {
            StringBuilder flat = new StringBuilder();
            // Flow sequences are split on every comma, so quoted items that contain commas are
            // split too; each piece is unquoted recursively.
            for (String it : v.substring(1, v.length() - 1).split(","))
                flat.append(flat.length() > 0 ? ", " : "").append(unq(it));
            v = flat.toString();
        }
        return v;
    }

    /** Fold level (# count) if a line is a heading, else 0. */
    private static int head(String s) {
        Matcher h = HEAD.matcher(s);
        return h.matches() ? h.group(1).length() : 0;
    }

    /** Leading-whitespace width in spaces; a tab counts as 4. */
    private static int ind(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') w++;
            else if (c == '\t') w += 4;
            else break;
        }
        return w;
    }

    private static boolean item(String s) {
        return BULLET.matcher(s).matches() || NUM.matcher(s).matches();
    }

    /** Last line of the block a fold marker at {@code idx} would hide (idx itself when
     * nothing folds). */
    static int foldEnd(String[] rows, int idx) {
        int lvl = head(rows[idx]);
        if (lvl > 0) {
            int end = idx;
            for (int i = idx + 1; i < rows.length; i++) {
                int hl = head(rows[i]);
                // Blank lines inside a section are skipped for the end index, so trailing blanks
                // before the next heading stay visible.
                if (hl > 0 && hl <= lvl) break;   // a heading at the same or a higher level ends the section
                if (!rows[i].trim().isEmpty()) end = i;
            }
            return end;
        }
        if (!item(rows[idx])) return idx;
        int ind = ind(rows[idx]);
        int end = idx;
        for (int i = idx + 1; i < rows.length; i++) {
            if (rows[i].trim().isEmpty()) continue;
            // Blank lines neither end nor extend a list block.
            if (ind(rows[i]) <= ind) break;       // end the block at the first line not indented deeper
            end = i;
        }
        return end;
    }

    /**
     * Full render. A non-null {@code collapsed} set enables fold markers on headings and list
     * parents; lines in the set hide their folded block. FOLD spans carry the line index in
     * {@link Span#line}. A non-null {@code embeds} renders wiki-embed lines with the target's
     * content.
     */
    static Result render(String md, Set<Integer> collapsed, Embeds embeds) {
        StringBuilder out = new StringBuilder(md.length());
        List<Span> spans = new ArrayList<>();
        // Lines are split with limit -1 so a trailing empty line survives; the "li < lines.length
        // - 1" checks then reproduce every original newline except after the last line.
        String[] lines = md.replace("\r\n", "\n").split("\n", -1);
        int start = 0;
        // The frontmatter test runs on the CRLF-normalised text so a "---\r\n" opening fence
        // matches the same way the split lines do.
        if (frontmatterEnd(md.replace("\r\n", "\n")) > 0) {
            // YAML frontmatter → property table: a PROPKEY span per key, a PROPS span over
            // the whole table.
            int s = out.length();
            List<String[]> kv = new ArrayList<>();
            int end = 1;
            String cur = null;
            StringBuilder curv = null;
            // Scanning starts at 1 to skip the opening fence; frontmatterEnd has already proved a
            // closing fence exists, so the loop stops on it rather than running to EOF.
            for (end = 1; end < lines.length; end++) {
                String l = lines[end];
                if (l.trim().equals("---") || l.trim().equals("...")) break;
                Matcher pm = PROP.matcher(l), pi = PROP_ITEM.matcher(l);
                if (pm.matches()) {
                    // Each key starts a new row; a repeated key adds a second row instead of
                    // replacing the first.
                    cur = pm.group(1).trim();
                    curv = new StringBuilder(unq(pm.group(2)));
                    kv.add(new String[]{cur, curv.toString()});
                } else if (pi.matches() && cur != null) {
                    // YAML block sequence under the last key (types:\n  - person): fold items
                    // into one flow-style value
                    if (curv.length() > 0) curv.append(", ");
                    // cur is non-null here, so curv was set by the same key's line; an item before
                    // any key falls through to the keyless branch below.
                    curv.append(unq(pi.group(1)));
                    kv.get(kv.size() - 1)[1] = curv.toString();
                } else if (!l.trim().isEmpty()) {
                    // A line that is neither key nor list item becomes a keyless row whose PROPKEY
                    // span is empty.
                    kv.add(new String[]{"", l.trim()});
                }
            }
            for (int i = 0; i < kv.size(); i++) {
                int k = out.length();
                out.append(kv.get(i)[0]);
                spans.add(new Span(PROPKEY, k, out.length(), 0, null));
                // an empty value shows as an em dash
                out.append(kv.get(i)[0].isEmpty() ? "" : "   ").append(kv.get(i)[1].isEmpty() ? "—" : kv.get(i)[1]);
                if (i < kv.size() - 1) out.append('\n');
            }
            if (kv.isEmpty()) out.append("(no properties)");
            spans.add(new Span(PROPS, s, out.length(), 0, null));
            // start = end + 1 is the first body line; the newline is only added when a body line
            // follows the table.
            if (end + 1 < lines.length) out.append('\n');
            start = end + 1;
        }
        boolean inFence = false;
        int codeStart = 0;
        for (int li = start; li < lines.length; li++) {
            String line = lines[li];
            // Any line whose trimmed text begins with ``` toggles the fence, so language tags
            // after the backticks are ignored and no inline or block rule runs inside.
            if (line.trim().startsWith("```")) {
                if (!inFence) {
                    inFence = true;
                    codeStart = out.length();
                } else {
                    inFence = false;
                    // The last code line's newline is dropped so the BLOCK span ends on code text,
                    // not on a line break; an empty block has none, and the line before keeps its own.
                    if (out.length() > codeStart) trimNewline(out);
                    spans.add(new Span(BLOCK, codeStart, out.length(), 0, null));
                    if (li < lines.length - 1) out.append('\n');
                }
                continue;
            }
            if (inFence) {
                out.append(line).append('\n');
                continue;
            }
            // wiki embeds: a link line followed by the target's rendered content
            Matcher im = embeds == null ? null : NoteLinks.EMBED_LINE.matcher(line);
            if (im != null && im.matches()) {
                // a target that resolves to nothing stays visible as a struck-through link
                String tgt = im.group(1).split("\\|", 2)[0].trim();
                String content = embeds.get(tgt);
                int ls = out.length();
                // Example: "Note#^abc" shows as "⧉ Note › ^abc" and "Note#Part" as "⧉ Note ›
                // Part"; the "#^" replace must run first or it would become " › ^" via the plain
                // "#" rule.
                out.append("⧉ ").append(tgt.replace("#^", " › ^").replace("#", " › "));
                spans.add(new Span(LINK, ls, out.length(), 0, "wiki:" + tgt));
                if (content == null) {
                    out.append("  (not found)");
                    spans.add(new Span(STRIKE, ls, out.length(), 0, null));
                } else if (!content.isEmpty()) {
                    out.append('\n');
                    // sub-render without fold markers or embeds; its spans are offset into
                    // this block
                    Result child = render(content, null, null);
                    int base = out.length();
                    out.append(child.text);
                    for (Span s2 : child.spans)
                        spans.add(new Span(s2.type, s2.start + base, s2.end + base, s2.level, s2.url));
                }
                spans.add(new Span(EMBED, ls, out.length(), 0, null));
                if (li < lines.length - 1) out.append('\n');
                continue;
            }
            // block-level images: ![caption](att:file.jpg) → object placeholder + italic caption
            Matcher img = IMG_LINE.matcher(line);
            if (img.matches()) {
                int s = out.length();
                // U+FFFC is a one-character placeholder; the IMAGE span covers exactly it and
                // carries the attachment file name.
                out.append('\uFFFC');
                spans.add(new Span(IMAGE, s, s + 1, 0, img.group(2)));
                if (!img.group(1).trim().isEmpty()) {
                    out.append('\n');
                    int c = out.length();
                    out.append(img.group(1).trim());
                    spans.add(new Span(ITALIC, c, out.length(), 0, null));
                }
                if (li < lines.length - 1) out.append('\n');
                continue;
            }
            // The ^id anchor is removed before heading and list matching so it never shows and
            // never blocks a HEAD match on a trailing #.
            line = BLOCK_ID.matcher(line).replaceFirst("");
            // fold markers exist only when a collapsed set is given
            int blockEnd = collapsed == null ? li : foldEnd(lines, li);
            boolean canFold = collapsed != null && blockEnd > li;
            // A line in the collapsed set only hides content when it actually has a block to fold.
            boolean done = canFold && collapsed.contains(li);
            if (canFold) {
                int k = out.length();
                out.append(done ? "▸ " : "▾ ");
                // The FOLD span covers just the arrow glyph and records the source line index so a
                // tap can toggle that line.
                spans.add(new Span(FOLD, k, k + 1, 0, null).at(li));
            }
            Matcher m = HEAD.matcher(line);
            if (m.matches()) {
                int s = out.length();
                inline(m.group(2), out, spans);
                spans.add(new Span(H, s, out.length(), m.group(1).length(), null));
            } else if (RULE_LINE.matcher(line).matches()) {
                int s = out.length();
                // The rule is drawn as sixteen box-drawing characters regardless of the markdown's
                // length.
                out.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                spans.add(new Span(RULE, s, out.length(), 0, null));
            } else if (line.startsWith(">")) {
                int s = out.length();
                inline(line.replaceFirst("^>\\s?", ""), out, spans);
                spans.add(new Span(QUOTE, s, out.length(), 0, null));
            } else if ((m = BULLET.matcher(line)).matches()) {
                out.append(indent(m.group(1)));
                Matcher task = TASK.matcher(m.group(2));
                if (task.matches()) {
                    boolean unchecked = task.group(1).equals(" ");
                    out.append(unchecked ? "☐ " : "☑ ");
                    int s = out.length();
                    inline(task.group(2), out, spans);
                    if (!unchecked) spans.add(new Span(STRIKE, s, out.length(), 0, null));
                } else {
                    out.append("• ");
                    inline(m.group(2), out, spans);
                }
            } else if ((m = NUM.matcher(line)).matches()) {
                out.append(indent(m.group(1))).append(m.group(2)).append(". ");
                inline(m.group(3), out, spans);
            } else {
                inline(line, out, spans);
            }
            if (done) {
                // show that content is folded, then skip the hidden lines
                int s = out.length();
                out.append("  …");
                spans.add(new Span(FOLD, s, out.length(), 0, null).at(li));
                // Jumping to blockEnd skips the hidden lines; the loop increment then moves to the
                // line after the block.
                li = blockEnd;
            }
            if (li < lines.length - 1) out.append('\n');
        }
        // An unclosed fence still gets a BLOCK span running to the end of the text.
        if (inFence) {
            trimNewline(out);
            spans.add(new Span(BLOCK, codeStart, out.length(), 0, null));
        }
        return new Result(out.toString(), spans);
    }

    /** Display indentation for a list item: four spaces per two columns of leading whitespace,
     * a tab counting as four columns. */
    private static String indent(String ws) {
        // Example: four spaces give two levels (8 spaces); a tab gives two levels; three spaces
        // give one level.
        int n = ws.replace("\t", "    ").length() / 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append("    ");
        return sb.toString();
    }

    private static void trimNewline(StringBuilder sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') sb.setLength(sb.length() - 1);
    }

    private static void inline(String s, StringBuilder out, List<Span> spans) {
        Matcher mm = INLINE.matcher(s);
        int last = 0;
        while (mm.find()) {
            // Text between matches is copied unchanged; nested markup is handled by recursing on
            // the captured inner text.
            out.append(s, last, mm.start());
            int c = out.length();
            if (mm.group(1) != null) {
                out.append(mm.group(1));
                spans.add(new Span(CODE, c, out.length(), 0, null));
            } else if (mm.group(2) != null) {
                String content = mm.group(2).trim();
                String heading = mm.group(3) == null ? "" : mm.group(3);
                String shown = (mm.group(4) != null && !mm.group(4).trim().isEmpty())
                    ? mm.group(4).trim()
                    : content + (heading.isEmpty() ? "" : " › " + heading.replaceFirst("^#\\^?", ""));
                out.append(shown);
                spans.add(new Span(LINK, c, out.length(), 0, "wiki:" + content + heading));
            } else if (mm.group(5) != null) {
                inline(mm.group(5), out, spans);
                spans.add(new Span(LINK, c, out.length(), 0, mm.group(6)));
            } else if (mm.group(7) != null || mm.group(8) != null) {
                // Groups 7 and 8 are ** and __ bold; groups 10 and 11 are * and _ italic, the only
                // groups left when none above matched.
                inline(mm.group(7) != null ? mm.group(7) : mm.group(8), out, spans);
                spans.add(new Span(BOLD, c, out.length(), 0, null));
            } else if (mm.group(9) != null) {
                inline(mm.group(9), out, spans);
                spans.add(new Span(STRIKE, c, out.length(), 0, null));
            } else {
                inline(mm.group(10) != null ? mm.group(10) : mm.group(11), out, spans);
                spans.add(new Span(ITALIC, c, out.length(), 0, null));
            }
            last = mm.end();
        }
        out.append(s, last, s.length());
    }

    private Md() {}
}
