/*
 * Matches search text without regard to accents, case, punctuation or spacing. fold normalizes a
 * string once. contains and nearlyContains then drop only the spaces from both sides, so callers
 * pass text that is already folded. nearlyContains first tries an exact substring and then an
 * edit-distance search whose tolerance depends on the word's length. Every method is static and
 * pure.
 */
package dev.nexus.core.search;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text matching for searches: accents, case, punctuation and spacing are ignored, and
 * {@link #nearlyContains} forgives a few typos in words of four letters or more.
 */
public final class SearchText {

    private SearchText() {}

    /**
     * Lower case, accents stripped, every run of punctuation or spaces made one space, trimmed:
     * "  Baú  de FERRO!" becomes "bau de ferro".
     */
    public static String fold(String text) {
        // NFD splits an accented letter into the letter and its combining mark, which is dropped.
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // The builder is sized to the stripped text, which is the longest the result can be.
        StringBuilder out = new StringBuilder(plain.length());
        // This records that at least one non-letter or non-digit was skipped since the last kept
        // character.
        boolean space = false;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                // A single space is added only between kept characters. Leading and trailing
                // punctuation add nothing: "!a!!b!" becomes "a b".
                if (space && out.length() > 0) out.append(' ');
                out.append(c);
                space = false;
            } else {
                space = true;
            }
        }
        // Lowercasing comes last, on the already-filtered text, in the root locale so the result
        // does not depend on the JVM's language.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** Whether folded {@code text} holds folded {@code word}, spaces ignored on both sides. */
    public static boolean contains(String text, String word) {
        // An empty word, or one made only of spaces, is found in any text.
        return squash(text).contains(squash(word));
    }

    /**
     * {@link #contains}, or some part of {@code text} within {@link #allowedTypos} edits of
     * {@code word} (a wrong, missing, extra or swapped letter each count one).
     */
    public static boolean nearlyContains(String text, String word) {
        // No folding happens here, so an accented or capitalized argument is compared as it
        // stands.
        String t = squash(text);
        String w = squash(word);
        if (t.contains(w)) return true;
        // For example, "ingto" has five letters and is allowed one typo, while "cob" gets none and
        // needs an exact match.
        int allowed = allowedTypos(w.length());
        if (allowed == 0) return false;
        // Edit distance of w against the best-matching part of t: row 0 is all zeros, so a match
        // may start anywhere in t.
        int m = w.length(), n = t.length();
        // The table holds (m+1)*(n+1) ints, so its cost grows with the word length times the text
        // length.
        int[][] d = new int[m + 1][n + 1];
        for (int i = 1; i <= m; i++) {
            // Column 0 means matching the first i letters of w against nothing, which costs i
            // deletions.
            d[i][0] = i;
            for (int j = 1; j <= n; j++) {
                int cost = w.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                // This takes the best of a substitution or match, dropping a letter of w, or an
                // extra letter from t.
                int best = Math.min(d[i - 1][j - 1] + cost, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
                // An adjacent swap costs one edit. "ingto" against "ironingot" reaches the end of
                // "ingot" at a distance of 1 through this case.
                if (i > 1 && j > 1 && w.charAt(i - 1) == t.charAt(j - 2) && w.charAt(i - 2) == t.charAt(j - 1)) {
                    best = Math.min(best, d[i - 2][j - 2] + 1);
                }
                d[i][j] = best;
            }
        }
        // The last row is scanned across all positions, so the match may end anywhere in t as well
        // as start anywhere.
        for (int j = 0; j <= n; j++) {
            if (d[m][j] <= allowed) return true;
        }
        return false;
    }

    /** Typos forgiven in a word of {@code letters} letters: none under 4, one up to 7, then two. */
    public static int allowedTypos(int letters) {
        // For example, 3 letters allow 0 typos, 4 and 7 letters allow 1, and 8 letters allow 2.
        return letters < 4 ? 0 : letters < 8 ? 1 : 2;
    }

    private static String squash(String s) {
        // Only plain spaces are removed; fold has already made every other separator a single
        // space.
        return s.replace(" ", "");
    }
}
