package com.brabelia.modeler.noplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns English plural nouns into their singular form, e.g. "Tables" into "Table", "categories"
 * into "category" and "people" into "person". The case of the word is kept.
 */
public final class Inflector {

    /**
     * The one shared instance; its rules and word set are built once and not changed after the
     * constructor.
     */
    private static final Inflector INSTANCE = new Inflector();

    /** Words that are the same in singular and plural. */
    private final Set uncountables = new HashSet(Arrays.asList(new String[] {
        "equipment", "information", "rice", "money", "species", "series", "fish", "sheep", "data", "news" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
    }));

    /** Pairs of pattern and replacement, the first that matches wins. */
    private final List rules = new ArrayList();

    private Inflector() {
        // Order matters, as the first matching rule wins: "movies" must meet "(shoe|movie)s$"
        // before "([^aeiouy]|qu)ies$", which would give "movy", and "boxes" must meet
        // "(x|ch|ss|sh|o)es$" before "s$", which would give "boxe".
        String[] rulePairs = new String[] {
            "(p)eople$", "$1erson", //$NON-NLS-1$ //$NON-NLS-2$
            "(m)en$", "$1an", //$NON-NLS-1$ //$NON-NLS-2$
            "(child)ren$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "(quiz)zes$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "(matr)ices$", "$1ix", //$NON-NLS-1$ //$NON-NLS-2$
            "(vert|ind)ices$", "$1ex", //$NON-NLS-1$ //$NON-NLS-2$
            "^(ox)en$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "(alias|status|bus)(es)?$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "(octop|vir)i$", "$1us", //$NON-NLS-1$ //$NON-NLS-2$
            "(cris|ax|test)es$", "$1is", //$NON-NLS-1$ //$NON-NLS-2$
            "(analy|ba|diagno|parenthe|progno|synop|the)ses$", "$1sis", //$NON-NLS-1$ //$NON-NLS-2$
            "(shoe|movie)s$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "([ml])ice$", "$1ouse", //$NON-NLS-1$ //$NON-NLS-2$
            "(x|ch|ss|sh|o)es$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "([^aeiouy]|qu)ies$", "$1y", //$NON-NLS-1$ //$NON-NLS-2$
            "([lr])ves$", "$1f", //$NON-NLS-1$ //$NON-NLS-2$
            "(tive|hive)s$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "([^f])ves$", "$1fe", //$NON-NLS-1$ //$NON-NLS-2$
            "(ss|us|is)$", "$1", //$NON-NLS-1$ //$NON-NLS-2$
            "s$", "" //$NON-NLS-1$ //$NON-NLS-2$
        };
        for (int i = 0; i < rulePairs.length; i += 2) {
            // Matching ignores case, but only the captured letters keep theirs; the letters of a
            // replacement are lower case, so "PEOPLE" gives "Person".
            rules.add(new Object[] {Pattern.compile(rulePairs[i], Pattern.CASE_INSENSITIVE), rulePairs[i + 1]});
        }
    }

    public static Inflector getInstance() {
        return INSTANCE;
    }

    /**
     * @return the singular form of <code>word</code>; a word that is not plural, or that is the same
     * in both forms, is returned as it is
     */
    public String singularize( String word ) {
        // Uncountables are stored in lower case and looked up that way, so "Fish" and "NEWS" come
        // back unchanged; null comes back as null.
        if (word == null || uncountables.contains(word.toLowerCase())) {
            return word;
        }
        for (Iterator iter = rules.iterator(); iter.hasNext();) {
            Object[] rule = (Object[])iter.next();
            Matcher matcher = ((Pattern)rule[0]).matcher(word);
            // The status rule also matches the singular "status" and returns it as it is, which
            // keeps it from reaching "s$" and becoming "statu".
            if (matcher.find()) {
                return matcher.replaceFirst((String)rule[1]);
            }
        }
        // No rule matched, e.g. "person", so the word is taken as not plural.
        return word;
    }
}
