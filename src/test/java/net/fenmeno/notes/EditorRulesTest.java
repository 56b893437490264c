package net.fenmeno.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The rules that the editor's jobs rest on: Markdown rendering, links, line breaks and replacing. */
public class EditorRulesTest {
    private static final Md.Embeds NONE = t -> null;

    /** The rendered text under each span of this type, in order. */
    private static List<String> under(Md.Result r, int type) {
        List<String> out = new ArrayList<>();
        for (Md.Span s : r.spans) if (s.type == type) out.add(r.text.substring(s.start, s.end));
        return out;
    }

    @Test public void frontMatterBecomesATableOfProperties() {
        Md.Result r = Md.render("---\r\ntitle: \"Trip\"\r\ntags: [a, 'b']\r\ntypes:\r\n  - person\r\n  - place\r\nempty:\r\nloose line\r\n---\r\nBody");
        assertEquals("title   Trip\ntags   a, b\ntypes   person, place\nempty   —\nloose line\nBody", r.text);
        assertEquals(List.of("title", "tags", "types", "empty", ""), under(r, Md.PROPKEY));
        assertEquals(List.of(r.text.substring(0, r.text.indexOf("\nBody"))), under(r, Md.PROPS));
        assertEquals(0, Md.frontmatterEnd("---\nno closing fence\nBody"));
        assertEquals(0, Md.frontmatterEnd("---\n" + "a: b\n".repeat(81) + "---\n"));
    }

    @Test public void blocksRenderAndCodeStaysLiteral() {
        Md.Result r = Md.render("```js\n- [ ] not a task\n**x**\n```\n3) third\n    - deep\n***\n> *said*\npara ^abc\n"
                + "![A cat](att:cat-1.jpg)\n[[Note#Part|alias]] [[Note#^blk]] snake_case_word [x](https://e.org)\n```\nopen");
        assertEquals("- [ ] not a task\n**x**\n3. third\n        • deep\n────────────────\nsaid\npara\n\uFFFC\nA cat\n"
                + "alias Note › blk snake_case_word x\nopen", r.text);
        assertEquals(List.of("- [ ] not a task\n**x**", "open"), under(r, Md.BLOCK));
        assertEquals(List.of("alias", "Note › blk", "x"), under(r, Md.LINK));
        for (Md.Span s : r.spans) if (s.type == Md.LINK) assertTrue(s.url, Set.of("wiki:Note#Part", "wiki:Note#^blk", "https://e.org").contains(s.url));
        assertEquals(List.of("said", "A cat"), under(r, Md.ITALIC));
        assertEquals(List.of("said"), under(r, Md.QUOTE));
        for (Md.Span s : r.spans) if (s.type == Md.IMAGE) assertEquals("cat-1.jpg", s.url);
        assertEquals(1, under(r, Md.IMAGE).size());
        assertEquals("text\n\nmore", Md.render("text\n```\n```\nmore").text);
    }

    @Test public void foldsHideTheirBlockOnlyAndEmbedsShowTheirTarget() {
        String md = "# One\n- parent\n  - child\n- next\n## Sub\ntext\n# Two\nleaf";
        assertEquals("▾ One\n▾ • parent\n    • child\n• next\n▾ Sub\ntext\n▾ Two\nleaf", Md.render(md, Set.of(), NONE).text);
        assertEquals("▾ One\n▸ • parent  …\n• next\n▾ Sub\ntext\n▾ Two\nleaf", Md.render(md, Set.of(1, 3, 7), NONE).text);
        Md.Result folded = Md.render(md, Set.of(0), NONE);
        assertEquals("▸ One  …\n▾ Two\nleaf", folded.text);
        List<Integer> lines = new ArrayList<>();
        for (Md.Span s : folded.spans) if (s.type == Md.FOLD) lines.add(s.line);
        assertEquals(List.of(0, 0, 6), lines);

        Md.Result r = Md.render("before\n![[Note#^abc]]\n ![[Gone|x]] \nafter", null, t -> t.equals("Note#^abc") ? "**seen**" : null);
        assertEquals("before\n⧉ Note › ^abc\nseen\n⧉ Gone  (not found)\nafter", r.text);
        assertEquals(List.of("seen"), under(r, Md.BOLD));
        assertEquals(List.of("⧉ Gone  (not found)"), under(r, Md.STRIKE));
        assertEquals(List.of("⧉ Note › ^abc\nseen", "⧉ Gone  (not found)"), under(r, Md.EMBED));
    }

    @Test public void linksAreMadeReadAndMatched() {
        assertEquals("[Plan (v2) for the week](note://7)", NoteLinks.link("Plan [v2]\n for  the week", 7));
        assertEquals("[Untitled note](note://7)", NoteLinks.link(" \n", 7));
        assertEquals("[" + "x".repeat(60) + "…](note://7)", NoteLinks.link("x".repeat(75), 7));
        assertEquals(12, NoteLinks.idOf(" note://12 "));
        assertEquals(-1, NoteLinks.idOf("note://1234567890123456789"));
        assertEquals(-1, NoteLinks.idOf("note://12x"));
        assertEquals(List.of(3L, 1L), new ArrayList<>(NoteLinks.ids("[a](note://3) [b](note://1) [c](note://3)")));
        assertTrue(NoteLinks.linksTo("see [[ Cats#Care|them]]", "## cats"));
        assertFalse(NoteLinks.linksTo("see [[Cats]]", "#"));
        assertEquals("%50\\%\\_a\\\\b%", NoteLinks.likeContains("50%_a\\b"));
    }

    @Test public void mentionsSkipLinksCodeAndFrontMatterAndKeepTheirCase() {
        String body = "---\ntopic: cat\n---\nCat and cat, bobcat, `cat`, [[Cat]], [cat](note://1), https://x.org/cat, Cat_ cat.";
        assertEquals(3, NoteLinks.mentions(body, "# Cat").size());
        assertEquals(0, NoteLinks.mentions("ox ox", "ox").size());
        assertEquals(1, NoteLinks.mentions("abc and a.c", "a.c").size());
        assertEquals("---\ntopic: cat\n---\n[[Cat]] and [[Cat|cat]], bobcat, `cat`, [[Cat]], [cat](note://1), https://x.org/cat, Cat_ [[Cat|cat]].",
                NoteLinks.linkMentions(body, "# Cat"));
    }

    @Test public void sectionsAndTasksFollowTheirMarks() {
        String body = "---\nx: 1\n---\n# A\na text\n## A1\ndeep\n# B\nb text ^blk\nx^abc";
        assertEquals("# A\na text\n## A1\ndeep", NoteLinks.section(body, "#a"));
        assertEquals("b text", NoteLinks.section(body, "#^blk"));
        assertNull(NoteLinks.section(body, "#^abc"));
        assertNull(NoteLinks.section(body, "#C"));
        assertEquals("# A\na text\n## A1\ndeep\n# B\nb text ^blk\nx^abc", NoteLinks.section(body, "#"));

        String list = "- [ ] one\n```\n- [ ] fenced\n```\n* [x] done\n+ [ ]   \n  + [ ]  two";
        List<NoteLinks.Task> tasks = NoteLinks.tasks(list);
        assertEquals(2, tasks.size());
        assertEquals(6, tasks.get(1).line);
        assertEquals("two", tasks.get(1).text);
        assertEquals("new\n- [ ] one\n```\n- [ ] fenced\n```\n* [x] done\n+ [ ]   \n  + [x]  two", NoteLinks.tick("new\n" + list, 6, "two", true));
        assertNull(NoteLinks.tick(list, 0, "gone", true));
    }

    @Test public void longLinesBreakAtSentencesThenSpacesThenAnywhereButInsideAPair() {
        assertEquals("One two.\nThree four five.\nSix\nshort\n", LineBreaks.breakLongLines("One two. Three four five. Six\nshort\n", 20, 12));
        assertEquals("aaaa bbbb\ncccc dddd", LineBreaks.breakLongLines("aaaa bbbb cccc dddd", 10, 10));
        assertEquals("😀😀\n😀😀\n😀😀", LineBreaks.breakLongLines("😀".repeat(6), 5, 5));
        assertEquals("😀\na\nb", LineBreaks.breakLongLines("😀ab", 1, 1));
        assertEquals(2, LineBreaks.countLongLines("12345\n12\n123456", 4));
        assertEquals(6, LineBreaks.longestLine("12345\n12\n123456"));
    }

    @Test public void replaceFindsWithoutCaseAndPreviewsInContext() {
        assertEquals(List.of(0, 5, 7), Replace.matches("aAa\n\nAAAA", "aa", 10));
        assertEquals(List.of(0, 5), Replace.matches("aAa\n\nAAAA", "aa", 2));
        assertEquals(List.of(0, 4), Replace.matches("İ i İ", "İ", 10));
        String text = "x".repeat(30) + "cat\nnext line";
        assertEquals("…" + "x".repeat(24) + "[cat → dog] next line", Replace.preview(text, List.of(30), 3, "dog", 5));
        assertEquals("[cat → dog] b cat c cat\ncat b [cat → dog] c cat\n…and 1 more",
                Replace.preview("cat b cat c cat", List.of(0, 6, 12), 3, "dog", 2));
    }
}
