/*
 * Performs substring search that ignores case, accents and whitespace. The term and each candidate
 * both pass through preprocessSearchTerm, which normalizes, folds to ASCII and lowercases them.
 * SearchContext prepares the term once, so filterBySearchTerm can test many items against it.
 */
package com.jalmenex.life.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Useful methods for search functionality.
 */
public class SearchUtils {

    @Nonnull
    public static List<String> filterBySearchTerm(
            @Nonnull Collection<String> items,
            @Nonnull String searchTerm) {

        // A single context per call means the term is preprocessed only once for all items.
        SearchContext context = new SearchContext(searchTerm);
        List<String> result = null;
        for (String current : items) {
            if (context.matches(current)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(current);
            }
        }

        // Returns a new empty list when nothing matches; otherwise the list is created on the
        // first hit.
        if (result == null) {
            return new ArrayList<>(0);
        } else {
            return result;
        }
    }

    public static boolean matches(@Nullable String string, @Nullable String searchTerm) {
        // Two nulls match each other, while a null against a non-null value never matches.
        if (string == null) {
            return searchTerm == null;
        }

        if (searchTerm == null) {
            return false;
        }

        return new SearchContext(searchTerm).matches(string);
    }

    @Nonnull
    public static String preprocessSearchTerm(@Nonnull String searchTerm) {
        // normalize and fold characters to ASCII for uniform matching
        searchTerm = CharacterFolding.normalize(searchTerm);
        searchTerm = CharacterFolding.foldToASCII(searchTerm);

        // Locale.ROOT keeps locale-specific case rules, such as the Turkish dotted i, from
        // changing matches.
        searchTerm = searchTerm.toLowerCase(Locale.ROOT);

        return searchTerm;
    }

    private static final Pattern ANY_WHITESPACE = Pattern.compile("\\s+");

    private static class SearchContext {

        private SearchContext(String searchTerm) {
            searchTerm = SearchUtils.preprocessSearchTerm(searchTerm);

            Matcher matcher = ANY_WHITESPACE.matcher(searchTerm);
            // Whitespace in the term decides how candidates are compared. With whitespace, runs
            // collapse to one space in both the term and the candidates. Without it, candidates
            // lose all whitespace, so "foobar" matches "foo bar".
            this.respectWhitespace = matcher.find();
            if (respectWhitespace) {
                searchTerm = matcher.replaceAll(" ").trim();
            }
            this.searchTerm = searchTerm;
        }

        final String searchTerm;
        final boolean respectWhitespace;

        private boolean matches(String s) {
            s = preprocessSearchTerm(s);
            if (respectWhitespace) {
                s = ANY_WHITESPACE.matcher(s).replaceAll(" ").trim();
            } else {
                s = ANY_WHITESPACE.matcher(s).replaceAll("");
            }
            // An empty term matches every string, because contains("") is always true.
            return s.contains(searchTerm);
        }
    }
}
