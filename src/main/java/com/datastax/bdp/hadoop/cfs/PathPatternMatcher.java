/*
 * Maps a path to an outcome using glob rules that are each compiled to a regular expression. Rules
 * sit in a TreeSet ordered by descending priority, then by pattern text, and match returns the
 * outcome of the first rule that matches the whole path, or the caller's default. Two rules with
 * equal priority and pattern compare as 0, so the set keeps only the one added first, even if
 * their outcomes differ.
 */
package com.datastax.bdp.hadoop.cfs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has rules saved in a sorted set by priority and can have
 * a default outcome for folders that do not match any rule
 *
 */
public class PathPatternMatcher<T>
{
    private final SortedSet<Rule<T>> rules = new TreeSet<Rule<T>>();

    public PathPatternMatcher(Collection<Rule<T>> rules)
    {
        this.rules.addAll(rules);
    }

    public static class Rule<T> implements Comparable<Rule>
    {
        public final int priority;
        public final String pattern;
        public final T outcome;
        public final Pattern compiledPattern;

        public Rule(int priority, String pattern, T outcome)
        {
            this.priority = priority;
            this.pattern = pattern;
            this.outcome = outcome;
            // Compiled once per rule, so each match call only runs the matcher.
            compiledPattern = Pattern.compile(translatePattern(pattern));
        }

        /**
         * Converts a path glob pattern into a regular expression.
         */
        private String translatePattern(String pathPattern)
        {
            Map<String, String> replacements = new HashMap<String, String>()
            {{
                    put(".", "\\.");
                    put("?", "[^/]");
                    put("**/", "(.*/)?");
                    put("**", ".*");
                    put("*", "[^/]*");
            }};
            Matcher m = Pattern.compile("\\.|\\?|\\*\\*/|\\*\\*|\\*").matcher(pathPattern);
            StringBuffer sb = new StringBuffer();
            // quoteReplacement keeps the backslash in "\\." literal instead of letting
            // appendReplacement treat it as an escape.
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement(replacements.get(m.group())));
            m.appendTail(sb);
            return sb.toString();
        }

        @Override
        public int compareTo(Rule o)
        {
            // A higher priority sorts earlier, so match tries it first.
            if (this.priority > o.priority)
                return -1;
            else if (this.priority < o.priority)
                return 1;
            else
                return this.pattern.compareTo(o.pattern);
        }

        public boolean matches(String path)
        {
            return compiledPattern.matcher(path).matches();
        }
    }

    public T match(String path, T defaultValue)
    {
        for (Rule<T> r : rules)
        {
            if (r.matches(path))
                return r.outcome;
        }
        return defaultValue;
    }
}
