/*
 * Wraps text into lines no wider than a given pixel width, one line per nextLine call, measuring
 * with a Font. The constructor uses Tokenizer to split the text into words and records the
 * separator run after each word. nextLine joins whole words with those separators until the next
 * word would overflow, and cuts a word too wide for any line into chunks with breakWord. wordIndex
 * and charOffset carry the position between calls, and hasMore reports whether text remains.
 */
package com.lannetra.log;

import java.util.Vector;

import javax.microedition.graphics.Font;

final class TextWrapper {

    private Vector words;				// words of the text
    private Vector breaks;				// separators found after the words
    private int wordIndex;				// index of word to process next
    private int charOffset;				// offset into word which has already been processed
    private int wordLength;				// length of word which is being processed

    public TextWrapper(String text, String breaks) {
        // splitWords also fills breaks, so it must run before any nextLine call.
        this.words = splitWords(text, breaks);
        this.wordIndex = 0;
        this.charOffset = 0;
        if (!words.isEmpty()) {
            // Seeds wordLength so hasMore is true before the first call; with no words it stays 0
            // and hasMore is false.
            wordLength = ((String) words.firstElement()).length();
        }
    }

    /**
     * Appends to lines chunks of word, starting at offset, that each fit width, stopping after
     * maxLines chunks or at the word's end, and returns the offset just past the last appended
     * chunk. Example: with 4-pixel characters, width 10, "abcde" and maxLines 1, it adds "ab" and
     * returns 2. A character wider than width, met at the start of a chunk, throws
     * IllegalArgumentException.
     */
    private static int breakWord(String word, Font font, int width, int maxLines, int offset, Vector lines) {

        char[] chars = word.toCharArray();
        int charsLen = chars.length;

        int lineWidth = 0;
        StringBuffer line = new StringBuffer();

        int linesAdded = 0;

        while (offset < charsLen && linesAdded < maxLines) {
            int charWidth = font.charWidth(chars[offset]);
            if (lineWidth + charWidth <= width) {
                lineWidth += charWidth;
                line.append(chars[offset++]);
                if (offset >= charsLen) {
                    lines.addElement(line.toString());
                    linesAdded++;
                }
            } else {
                if (line.length() == 0) {
                    throw new IllegalArgumentException("Width is small than a char's, width=" + width + ",char=" + chars[offset]);
                }
                lines.addElement(line.toString());
                linesAdded++;
                line.setLength(0);
                lineWidth = 0;
            }
        }
        return offset;
    }

    private Vector splitWords(String text, String breakCharacters) {
        Vector words = new Vector();
        breaks = new Vector();

        Tokenizer tokenizer = new Tokenizer(text, breakCharacters);

        while (tokenizer.hasNext()) {
            words.addElement(tokenizer.nextToken());

            if (tokenizer.getSeparator() != null) {
                breaks.addElement(tokenizer.getSeparator());
            }
        }

        return words;
    }

    /**
     * Returns one line, or null if nothing was produced; maxLines is 0, so the loop ends as soon
     * as lineCount reaches 1. Example with 5-pixel characters and spaces, width 20, and words "ab"
     * and "cd" split by a space: "ab" fits, but "cd" would need 10+5+10=25, so this call returns
     * "ab" and leaves wordIndex at "cd", and the next call returns "cd".
     */
    public final String nextLine(Font font, int columnWidth) {

        String word = null;
        String breakCharacter = null;
        int words_size = this.words.size();
        int lineWidth = 0;


        int stringWidth = 0;
        StringBuffer tempLine = new StringBuffer();
        int charsAdded = 0;
        Vector linesToAdd = new Vector();
        int lineCount = 0;
        int maxLines = 0;

        // Realistic measure of a space
        int spaceWidth = font.stringWidth(" ");

        while (wordIndex < words_size && lineCount <= maxLines) {
            word = (String) this.words.elementAt(wordIndex);
            breakCharacter = null;
            if (wordIndex < breaks.size()) {
                breakCharacter = (String) breaks.elementAt(wordIndex);
            }
            wordLength = word.length();
            word = word.substring(charOffset, wordLength);
            charsAdded = word.length();
            stringWidth = font.stringWidth(word);
            // Between this word and the one before it on the line goes the run found after that
            // one. A newline or missing separator puts nothing there; any other run is kept as
            // written, and its width counts in the fit test.
            String gap = linesToAdd.isEmpty() ? null : (String) breaks.elementAt(wordIndex - 1);
            if (gap != null && (gap.equalsIgnoreCase("\r\n") || gap.equalsIgnoreCase("\n"))) {
                gap = null;
            }
            if (lineWidth + (gap == null ? 0 : spaceWidth) + stringWidth <= columnWidth) {
                lineWidth += stringWidth;
                if (linesToAdd.isEmpty() == false) {
                    if (gap == null) {
                        tempLine.append(word);
                    } else {
                        tempLine.append(gap + word);
                        lineWidth += spaceWidth;
                    }
                } else {
                    tempLine.append(word);
                }
                wordIndex++;
                if (wordIndex >= words_size) {
                    linesToAdd.addElement(tempLine.toString());
                    lineCount++;
                } else {
                    // charsAdded is always what was left of the word, so this holds for every
                    // placed word: a snapshot of the line so far goes into linesToAdd, and only a
                    // separator equal to "\n" ends the line here.
                    if (charOffset + charsAdded >= wordLength) {
                        linesToAdd.addElement(tempLine.toString());
                        if (breakCharacter != null && breakCharacter.equalsIgnoreCase("\n")) {
                            lineCount++;
                        }
                    }
                }
                charOffset = 0;
                wordLength = 0;
            } else {
                // A word that does not fit an empty line is cut: breakWord adds one chunk, and the
                // word counts as done only once its last chunk is out.
                if (tempLine.length() == 0) {
                    int linesBefore = linesToAdd.size();
                    charOffset += breakWord(word, font, columnWidth, 1 - lineCount, 0, linesToAdd);
                    lineCount = linesToAdd.size() - linesBefore + lineCount;
                    if (charOffset >= wordLength) {
                        charOffset = 0;
                        wordLength = 0;
                        if (linesToAdd.size() - linesBefore > 0) {
                            wordIndex++;
                        }
                    }
                } else {
                    // Close the line before the word that overflowed; that word starts the next
                    // call.
                    linesToAdd.addElement(tempLine.toString());
                    charOffset = 0;
                    wordLength = 0;
                    lineCount++;
                }
                tempLine.setLength(0);
                lineWidth = 0;
            }
        }
        if (linesToAdd.isEmpty() == false) {
            return (String) linesToAdd.lastElement();
        }
        return null;
    }

    public final boolean hasMore() {
        return wordIndex < words.size() || charOffset < wordLength;
    }
}
