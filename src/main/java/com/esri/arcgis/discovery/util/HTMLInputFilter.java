package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 *  Removes HTML markup from user input. Plain text, JSON and URLs pass unchanged;
 *  script and style elements are removed together with their content.
 */
public class HTMLInputFilter {
    /**
     * Script and style elements are removed before TAG runs, so their content goes with them. An
     * opening tag with no matching close loses only the tag, and its content stays as text.
     */
    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile(
            "<(script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z!?][^>]*>");

    private final boolean debug;

    public HTMLInputFilter(boolean debug) {
        this.debug = debug;
    }

    /**
     * Null input throws. Text like "a < b" stays, since a tag needs a letter, "!", "?" or "/"
     * after the "<". Example: "<<b>script>" becomes "<script>" after one pass and "" after the
     * second. Each pass that changes the text shortens it, so the loop ends.
     */
    public String filter(String input) {
        // removing markup can join what is left into new markup, so repeat until nothing changes
        String s = input;
        String previous;
        do {
            previous = s;
            s = SCRIPT_OR_STYLE.matcher(s).replaceAll("");
            // Comments are removed before tags, so a ">" inside a comment cannot end a tag match
            // early and leave the comment's tail behind.
            s = COMMENT.matcher(s).replaceAll("");
            s = TAG.matcher(s).replaceAll("");
        } while (!s.equals(previous));
        if (debug && !s.equals(input)) {
            System.out.println("filtered input: " + input + " -> " + s);
        }
        return s;
    }
}
