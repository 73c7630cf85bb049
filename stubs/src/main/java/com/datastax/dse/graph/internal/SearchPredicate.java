/*
 * Stand-in for the client driver's text search predicates (the driver can't be had here). Token
 * predicates look at the words of the text (lower-cased runs of letters and digits); the others at
 * the whole text. A null value never matches.
 */
package com.datastax.dse.graph.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum SearchPredicate implements BiPredicate<Object, Object> {
    token {
        boolean matches(String value, Object condition) {
            return tokens(value).containsAll(tokens((String) condition));
        }
    },
    tokenPrefix {
        boolean matches(String value, Object condition) {
            String prefix = ((String) condition).toLowerCase(Locale.ROOT);
            return tokens(value).stream().anyMatch(t -> t.startsWith(prefix));
        }
    },
    tokenRegex {
        boolean matches(String value, Object condition) {
            Pattern pattern = Pattern.compile((String) condition);
            return tokens(value).stream().anyMatch(t -> pattern.matcher(t).matches());
        }
    },
    prefix {
        boolean matches(String value, Object condition) {
            return value.startsWith((String) condition);
        }
    },
    regex {
        boolean matches(String value, Object condition) {
            return Pattern.compile((String) condition, Pattern.DOTALL).matcher(value).matches();
        }
    },
    /**
     * The words of the condition appear in the text next to each other, in that order.
     */
    phrase {
        boolean matches(String value, Object condition) {
            List<String> words = tokens((String) condition);
            return words.isEmpty() || Collections.indexOfSubList(tokens(value), words) >= 0;
        }
    },
    /**
     * The condition is [text, maximum edit distance]: the whole text is at most that many edits away.
     */
    fuzzy {
        boolean matches(String value, Object condition) {
            List<?> fuzzy = (List<?>) condition;
            return StringUtils.getLevenshteinDistance(value, (String) fuzzy.get(0)) <= (Integer) fuzzy.get(1);
        }

        @Override
        public boolean isValidCondition(Object condition) {
            return isFuzzyCondition(condition);
        }
    },
    /**
     * As fuzzy, on any one word of the text.
     */
    tokenFuzzy {
        boolean matches(String value, Object condition) {
            List<?> fuzzy = (List<?>) condition;
            String word = ((String) fuzzy.get(0)).toLowerCase(Locale.ROOT);
            return tokens(value).stream().anyMatch(t -> StringUtils.getLevenshteinDistance(t, word) <= (Integer) fuzzy.get(1));
        }

        @Override
        public boolean isValidCondition(Object condition) {
            return isFuzzyCondition(condition);
        }
    };

    abstract boolean matches(String value, Object condition);

    @Override
    public boolean test(Object value, Object condition) {
        if (value == null)
            return false;
        if (!isValidCondition(condition))
            throw new IllegalArgumentException("Invalid condition for " + this + ": " + condition);
        return matches(value.toString(), condition);
    }

    public boolean isValidCondition(Object condition) {
        return condition instanceof String;
    }

    private static boolean isFuzzyCondition(Object condition) {
        return condition instanceof List && ((List<?>) condition).size() == 2
               && ((List<?>) condition).get(0) instanceof String && ((List<?>) condition).get(1) instanceof Integer;
    }

    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        tokens.remove("");
        return tokens;
    }
}
