package net.fenmeno.notes;

/**
 * Hard-wrap very long lines. Newlines are inserted after sentence ends or at
 * whitespace where possible, and never between a surrogate pair.
 */
final class LineBreaks {
    private LineBreaks() {}

    /** Longest line length. */
    static int longestLine(CharSequence t) {
        // Lengths are in UTF-16 chars, not code points; empty input gives 0.
        int max = 0, len = t.length(), start = 0;
        for (int i = 0; i < len; i++) {
            if (t.charAt(i) == '\n') { max = Math.max(max, i - start); start = i + 1; }
        }
        return Math.max(max, len - start);
    }

    /** Number of lines longer than maxLen. */
    static int countLongLines(CharSequence t, int maxLen) {
        int n = 0, len = t.length(), start = 0;
        // Running to i == len counts the last line, which has no trailing newline.
        for (int i = 0; i <= len; i++) {
            if (i == len || t.charAt(i) == '\n') {
                if (i - start > maxLen) n++;
                start = i + 1;
            }
        }
        return n;
    }

    /**
     * Wrap every line longer than {@code maxLen} into pieces of about
     * {@code chunk} characters, breaking at sentence ends first, then word
     * boundaries, then hard-cutting as a last resort.
     */
    static String breakLongLines(String t, int maxLen, int chunk) {
        // The capacity guess leaves room for one extra newline per chunk; Math.max guards against
        // chunk being 0.
        StringBuilder sb = new StringBuilder(t.length() + t.length() / Math.max(1, chunk) + 16);
        int len = t.length(), start = 0, nl;
        while (true) {
            nl = t.indexOf('\n', start);
            if (nl < 0) nl = len;
            if (nl - start <= maxLen) {
                sb.append(t, start, nl);
            } else {
                // The chunk argument is passed as split's maxLen, so pieces aim at chunk chars,
                // not at this method's maxLen.
                split(t, start, nl, chunk, sb);
            }
            // Checked after appending, so input ending in '\n' still gets a trailing empty line,
            // and the original newlines are kept.
            if (nl >= len) break;
            sb.append('\n');
            start = nl + 1;
        }
        return sb.toString();
    }

    /**
     * Split t[from,to) (no \n inside) by emitting '\n's while the rest is longer
     * than maxLen. Prefer a space after a sentence ending (. ! ? … 。) within
     * the next 2*maxLen chars but past maxLen/2, else the latest whitespace up
     * to maxLen chars in but past maxLen/4, else hard-cut at maxLen without
     * splitting a surrogate pair. The break whitespace itself is dropped.
     */
    private static void split(String t, int from, int to, int maxLen, StringBuilder sb) {
        int good = maxLen / 2; // earliest index worth breaking at
        while (to - from > maxLen) {
            // Sentence ends are searched for up to 2*maxLen chars ahead, so a sentence-based piece
            // may run to nearly twice maxLen.
            int cut = Math.min(to, from + maxLen * 2) - 1;
            // 1. sentence end, searching backwards
            for (; cut > from + good; cut--) {
                char c = t.charAt(cut);
                if ((c == ' ') && sentenceEnd(t.charAt(cut - 1))) break;
            }
            int brk = -1;
            // Recheck needed because the loop also leaves when it runs out of range, not only when
            // it finds a sentence end.
            if (cut > from + good && t.charAt(cut) == ' ' && sentenceEnd(t.charAt(cut - 1))) {
                brk = cut;
            }
            // 2. any whitespace
            if (brk < 0) {
                // This bound is from + maxLen/4, since good is already maxLen/2.
                for (int k = Math.min(to - 1, from + maxLen); k > from + good / 2; k--) {
                    if (Character.isWhitespace(t.charAt(k))) { brk = k; break; }
                }
            }
            // 3. hard cut
            if (brk < 0) {
                brk = from + maxLen;
                // Moves the cut back by one so a high surrogate is not left at the end of a piece
                // apart from its low half; a piece still holds at least one whole character.
                if (brk > from && Character.isHighSurrogate(t.charAt(brk - 1))) brk--;
                if (brk == from) brk = t.offsetByCodePoints(from, 1);
                sb.append(t, from, brk).append('\n');
                from = brk;
            } else {
                sb.append(t, from, brk).append('\n');
                // The space at brk is dropped, so the output is one char shorter than the input at
                // each soft break.
                from = brk + 1; // skip the whitespace
            }
        }
        sb.append(t, from, to);
    }

    private static boolean sentenceEnd(char c) {
        return c == '.' || c == '!' || c == '?' || c == '…' || c == '。';
    }
}
