package dev.nexus.core.search;

import dev.nexus.core.storage.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Parses a search query: terms joined by AND, with "|" for OR and a leading "-" to exclude.
 *
 * A plain term searches the name and the item id:
 *  iron         a word
 *  "aqua jet"   a quoted phrase
 *
 * A "@", "$" or "#" prefix searches one field only:
 *  @mekanism    a mod, matched by id or display name
 *  $rubber      a tooltip line
 *  #forge:ingots a tag id
 *  >500 <=2,5k  the stored amount, with k, m, or b / g (billion) suffixes
 *
 * Matching is substring based and case insensitive; whole words do not need to match.
 */
public final class SearchQuery {

    /** One searched item. */
    public interface Subject {
        String name();

        String id();
        String modId();
        default String modName() { return modId(); }
        default Stream<String> tags() { return Stream.empty(); }
        default String tooltip() { return name(); }
        long amount();
    }

    /** A subject built from plain strings. */
    public static Subject of(String name, String id, String modId, long amount) {
        return new Subject() {
            @Override public String name() { return name; }
            @Override public String id() { return id; }
            @Override public String modId() { return modId; }
            @Override public String modName() { return SearchQuery.modName(modId); }
            @Override public long amount() { return amount; }
        };
    }

    /**
     * A subject for a stored item key, with its name, mod, tags and tooltip.
     */
    public static Subject of(ItemKey key, long amount, Function<ItemKey, String> tooltip) {
        return new Subject() {
            // Name, tags and tooltip are computed on every call, not captured when the subject is
            // built.
            @Override public String name() { return key.displayStack().getHoverName().getString(); }
            @Override public String id() { return key.registryName(); }
            @Override public String modId() { return key.modId(); }
            @Override public String modName() { return SearchQuery.modName(key.modId()); }
            @Override public Stream<String> tags() {
                return key.displayStack().typeHolder().tags().map(t -> t.location().toString());
            }
            @Override public String tooltip() { return tooltip.apply(key); }
            @Override public long amount() { return amount; }
        };
    }

    /** The query without terms; matches everything. */
    public static final SearchQuery ALL = new SearchQuery(List.of());

    private static final Map<String, String> MOD_NAMES = new ConcurrentHashMap<>();

    /** Mod display names, cached per mod id. */
    static String modName(String modId) {
        // The fallback is cached too, so an id with no loaded container is stored as its own
        // display name.
        return MOD_NAMES.computeIfAbsent(modId,
                id -> ModList.get().getModContainerById(id)
                        .map(c -> c.getModInfo().getDisplayName()).orElse(id));
    }

    // OR of AND groups; each term carries its prepared predicate.
    private final List<List<Predicate<Subject>>> alternatives;
    private final boolean needsTooltip;
    private final String text; // raw query
    private final boolean forgiving; // the tolerant pass
    private final boolean hasLongWord; // some word allows typos

    private SearchQuery(List<List<Predicate<Subject>>> alternatives) {
        this(alternatives, false, "", false, false);
    }

    private SearchQuery(List<List<Predicate<Subject>>> alternatives, boolean needsTooltip,
                        String text, boolean forgiving, boolean hasLongWord) {
        this.alternatives = alternatives;
        this.needsTooltip = needsTooltip;
        this.text = text;
        this.forgiving = forgiving;
        this.hasLongWord = hasLongWord;
    }

    /** The forgiving twin, or null when this query already is one or no word allows typos. */
    @Nullable
    public SearchQuery tolerant() {
        // The twin reparses the raw text with forgiving on, so it never offers a twin of its own.
        return !forgiving && hasLongWord ? parse(text, true) : null;
    }

    /** True when the query has no terms and matches everything. */
    public boolean isEmpty() { return alternatives.isEmpty(); }

    /** True when any $ term needs the tooltip at match time. */
    public boolean needsTooltip() { return needsTooltip; }

    public boolean test(Subject s) {
        // With no group there is nothing to fail, so everything matches.
        if (alternatives.isEmpty()) return true;
        for (List<Predicate<Subject>> all : alternatives) {   // any matching group suffices
            boolean ok = true;
            for (Predicate<Subject> p : all) {
                if (!p.test(s)) { ok = false; break; }
            }
            if (ok) return true;
        }
        return false;
    }

    public static SearchQuery parse(String query) {
        return parse(query, false);
    }

    private static SearchQuery parse(String query, boolean forgiving) {
        List<List<Predicate<Subject>>> alternatives = new ArrayList<>();
        // An array lets term() and positive() raise flags while returning a predicate; a flag only
        // ever goes from false to true.
        boolean[] flags = {false, false};   // [tooltip seen, long word seen]
        // Lowercasing happens once here, before the OR split, so every term and amount suffix
        // below sees lowercase text. The split also runs before tokenizing, so a "|" inside quotes
        // still separates groups.
        for (String part : query.toLowerCase(Locale.ROOT).split("\\|")) {
            List<Predicate<Subject>> terms = new ArrayList<>();
            for (String token : tokens(part)) {
                Predicate<Subject> term = term(token, flags, forgiving);
                if (term != null) terms.add(term);
            }
            // A bare, empty alternative means "match everything" and would swallow every OR,
            // so degenerate groups are dropped.
            if (!terms.isEmpty()) alternatives.add(List.copyOf(terms));
        }
        // A query whose groups are all empty (blank text, a lone "-" or "@") collapses to the
        // shared ALL instead of a new instance.
        return alternatives.isEmpty() ? ALL
                : new SearchQuery(List.copyOf(alternatives), flags[0], query, forgiving, flags[1]);
    }

    /** Whitespace split, with double quotes keeping phrases together; quotes are dropped. */
    static List<String> tokens(String query) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        // Quotes toggle mid-token and are dropped, so ab"c d" yields the single token "abc d". An
        // unclosed quote keeps the rest of the text, spaces included, in one token.
        for (char c : query.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (Character.isWhitespace(c) && !quoted) {
                if (!cur.isEmpty()) out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        if (!cur.isEmpty()) out.add(cur.toString());
        return out;
    }

    @Nullable
    private static Predicate<Subject> term(String token, boolean[] flags, boolean forgiving) {
        // A lone "-" is ignored. A negation needs at least one character after the dash, so the
        // token passed on is never empty and charAt(0) below is valid.
        if (token.equals("-")) return null;
        boolean negate = token.length() > 1 && token.charAt(0) == '-';
        if (negate) token = token.substring(1);
        // Negated terms stay exact: excluding "similar" items on a typo is never what you meant.
        Predicate<Subject> p = positive(token, flags, forgiving && !negate);
        if (p == null) return null;
        return negate ? p.negate() : p;
    }

    @Nullable
    private static Predicate<Subject> positive(String token, boolean[] flags, boolean forgiving) {
        // Comparators are tried first. A token like ">" or ">abc" fails there and falls through to
        // a plain word search for its literal text.
        Predicate<Subject> amount = amount(token);
        if (amount != null) return amount;

        switch (token.charAt(0)) {
            case '@': {
                String mod = SearchText.fold(token.substring(1));
                return mod.isEmpty() ? null
                        : s -> SearchText.contains(SearchText.fold(s.modId()), mod)
                        || SearchText.contains(SearchText.fold(s.modName()), mod);
            }
            case '#': {
                String tag = SearchText.fold(token.substring(1));
                return tag.isEmpty() ? null
                        : s -> s.tags().anyMatch(t -> SearchText.contains(SearchText.fold(t), tag));
            }
            case '$': {
                String needle = SearchText.fold(token.substring(1));
                if (needle.isEmpty()) return null;
                // Only $ terms set the tooltip flag, even though Subject.tooltip() defaults to
                // name().
                flags[0] = true;
                return s -> SearchText.contains(SearchText.fold(s.tooltip()), needle);
            }
        }
        String word = SearchText.fold(token);
        if (word.isEmpty()) return null;
        // Only queries with room to actually miss ever pay for the tolerance pass.
        if (SearchText.allowedTypos(word.replace(" ", "").length()) > 0) flags[1] = true;
        // Only the name tolerates typos; the id is matched exactly in both passes.
        return forgiving
                ? s -> SearchText.nearlyContains(SearchText.fold(s.name()), word)
                || SearchText.contains(SearchText.fold(s.id()), word)
                : s -> SearchText.contains(SearchText.fold(s.name()), word)
                || SearchText.contains(SearchText.fold(s.id()), word);
    }

    /**
     * Recognizes a full comparator token: >, >=, =, <=, < with a numeric operand.
     * Returns null for ordinary words (e.g. "a<b"), which then match literally.
     */
    private static Predicate<Subject> amount(String token) {
        String op;
        // Two-character operators are tested first. Otherwise ">=5" would take ">" and fail on the
        // operand "=5", turning the token into a plain word.
        if (token.startsWith(">=") || token.startsWith("<=")) op = token.substring(0, 2);
        else if (token.startsWith(">") || token.startsWith("<") || token.startsWith("=")) op = token.substring(0, 1);
        else return null;
        long n = number(token.substring(op.length()));
        // A negative result means the operand is not a number, so the token is not an amount term.
        if (n < 0) return null;
        return switch (op) {
            case ">" -> s -> s.amount() > n;
            case ">=" -> s -> s.amount() >= n;
            case "<" -> s -> s.amount() < n;
            case "<=" -> s -> s.amount() <= n;
            default -> s -> s.amount() == n;
        };
    }

    /**
     * The shared number grammar: comma or dot decimals, with k, m and b / g (billion) suffixes.
     * Returns -1 for malformed or negative input.
     */
    static long number(String text) {
        if (text.isEmpty()) return -1;
        // The suffix is read from the last character only: "2,5k" becomes 2.5 × 1000 = 2500, and
        // "1.5b" becomes 1 500 000 000.
        long mult = switch (text.charAt(text.length() - 1)) {
            case 'k' -> 1_000L;
            case 'm' -> 1_000_000L;
            case 'b', 'g' -> 1_000_000_000L;
            default -> 1L;
        };
        // A bare suffix like "k" leaves an empty string, which parseDouble rejects, giving -1.
        if (mult > 1) text = text.substring(0, text.length() - 1);
        try {
            double v = Double.parseDouble(text.replace(',', '.'));
            // The cast truncates toward zero: "0.5" gives 0 and "1.2345k" gives 1234.
            return v < 0 || Double.isNaN(v) ? -1 : (long) (v * mult);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- JEI syntax bridge --------------------------------------------------

    /** A Nexus-syntax query as JEI filter text (amounts dropped, quotes kept, mode prefixes remapped). */
    public static String toJei(String query) {
        return translate(query, true);
    }

    /**
     * JEI filter text as a Nexus query; amounts are kept.
     */
    public static String fromJei(String query) {
        return translate(query, false);
    }

    private static String translate(String query, boolean dropAmounts) {
        List<String> parts = new ArrayList<>();
        for (String part : query.split("\\|")) {
            List<String> kept = new ArrayList<>();
            for (String token : tokens(part)) {
                // Comparator detection sees the token without its "-" and in lowercase, as parse()
                // would; the emitted token keeps its original case.
                String bare = token.startsWith("-") && token.length() > 1 ? token.substring(1) : token;
                if (dropAmounts && amount(bare.toLowerCase(Locale.ROOT)) != null) continue;
                // Tokenizing stripped the quotes, so multi-word tokens are re-quoted after the
                // prefix swap.
                kept.add(quote(swapTagTooltip(token)));
            }
            // A group left empty after dropping amounts is omitted so no bare "|" remains.
            if (!kept.isEmpty()) parts.add(String.join(" ", kept));
        }
        return String.join(" | ", parts);
    }

    /** JEI's # is tooltip search, $ tag search (Nexus has them swapped). */
    private static String swapTagTooltip(String token) {
        int at = token.startsWith("-") ? 1 : 0;
        // A lone "-" has no prefix character to swap.
        if (token.length() <= at) return token;
        char c = token.charAt(at);
        if (c != '#' && c != '$') return token;
        return token.substring(0, at) + (c == '#' ? '$' : '#') + token.substring(at + 1);
    }

    /** Re-quotes a multi-word term so its meaning survives a round trip through text. */
    private static String quote(String token) {
        if (token.indexOf(' ') < 0) return token;
        int at = 0;
        while (at < token.length() && "-@#$".indexOf(token.charAt(at)) >= 0) at++;
        // The quote goes after all leading prefix characters: "-@aqua jet" becomes -@"aqua jet",
        // which tokens() reads back as the same token.
        return token.substring(0, at) + '"' + token.substring(at) + '"';
    }
}
