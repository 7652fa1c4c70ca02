/*
 * Splits text into maximal runs of characters not in the delimiters string, treating each
 * delimiter character on its own. Leading delimiters are skipped at construction, so text made
 * only of delimiters has no tokens.
 */
package com.lannetra.log;

final class Tokenizer {

    private String text;
    private String delimiters;
    private String separator;
    private int position;

    public Tokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
        this.position = 0;
        skipDelimiters();
    }

    private void skipDelimiters() {
        for (; position < text.length(); position++) {
            char c = text.charAt(position);
            if (delimiters.indexOf(c) < 0) {
                break;
            }
        }
    }

    public final boolean hasNext() {
        return position < text.length();
    }

    /**
     * Returns the next run and records the delimiter run after it: "a, b" with ", " gives "a" with
     * separator ", ", then "b". Returns null when no text remains.
     */
    public final String nextToken() {
        if (position < text.length()) {
            int start = position;
            boolean found = false;
            for (; position < text.length(); position++) {
                char c = text.charAt(position);
                if (delimiters.indexOf(c) >= 0) {
                    found = true;
                    break;
                }
            }
            int end = position;
            skipDelimiters();
            if (found) {
                separator = text.substring(end, Math.min(position, text.length()));
            }
            return text.substring(start, end);
        }
        return null;
    }

    /**
     * Not reset per token: after a final token with no delimiters following, it still holds the
     * previous separator, or null if none was seen.
     */
    public final String getSeparator() {
        return separator;
    }
}
