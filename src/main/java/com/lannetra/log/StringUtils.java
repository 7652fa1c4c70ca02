/*
 * String helpers for the logging package: a clock timestamp for Logger lines, first-occurrence and
 * all-occurrence replacement, splitting on a delimiter string, and line wrapping that hands the
 * work to TextWrapper and measures widths with a Font.
 */
package com.lannetra.log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.graphics.Font;

public final class StringUtils
{
    /**
     * CR then LF; as wrapText's default break set, each of the two characters counts as a
     * delimiter on its own.
     */
    public static final String NEWLINE = String.valueOf('\r') + String.valueOf('\n');

    public static String timestamp()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        cal.setTime(new Date(System.currentTimeMillis()));

        // HOUR is the 12-hour field, so 21:05:03.007 prints as "[09:05:03.007]".
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);

        StringBuffer buf = new StringBuffer();

        buf.append("[");
        if (hour < 10)
            buf.append("0" + hour);
        else
            buf.append(hour);

        buf.append(":");

        if (minute < 10)
            buf.append("0" + minute);
        else
            buf.append(minute);

        buf.append(":");

        if (second < 10)
            buf.append("0" + second);
        else
            buf.append(second);

        buf.append(".");

        // Pads milliseconds to three digits: 7 gives "007", 45 gives "045".
        if (millis < 10)
            buf.append("00" + millis);
        else if (millis < 100)
            buf.append("0" + millis);
        else
            buf.append(millis);

        buf.append("]");

        return buf.toString();
    }

    /**
     * Replaces only the first occurrence, e.g. ("a-b-c", "-", "+") gives "a+b-c"; input without
     * the substring comes back unchanged.
     */
    public static String replaceFirst(String input, String find, String replace)
    {

        int i = input.indexOf(find);


        if (i != -1)
        {
            input = input.substring(0, i) + replace + input.substring(i + find.length(), input.length());
        }

        return input;
    }

    public static Vector wrapText(String breakCharacters, String text, Font font, int columnWidth, int leftMargin)
    {

        Vector tmp = new Vector();
        TextWrapper textWrapper = new TextWrapper(text, breakCharacters);

        // Each nextLine call yields one line, measured against the column width less the left
        // margin.
        while (textWrapper.hasMore())
            tmp.addElement(textWrapper.nextLine(font, columnWidth - leftMargin));

        return tmp;
    }

    /**
     * Breaks only at CR and LF characters, so a long line without them is split inside its words
     * by width.
     */
    public static Vector wrapText(String text, Font font, int columnWidth, int leftMargin)
    {

        return wrapText(NEWLINE, text, font, columnWidth, leftMargin);
    }

    /**
     * Splits on every occurrence of the whole delimiter string: "a||b" on "|" gives "a", "", "b",
     * and "|a" gives "", "a". A trailing delimiter adds no empty last part ("a|" gives just "a"),
     * and empty text gives an empty array.
     */
    public static String[] split(String text, String delimiter)
    {

        Vector vector = new Vector();
        boolean flag = false;
        int i = delimiter.length();
        while (!flag)
        {
            int j = text.indexOf(delimiter);

            if (j == -1)
            {
                j = text.length();

                flag = true;

                if (j == 0)
                {
                    break;
                }
            }

            vector.addElement(text.substring(0, j));

            if (!flag)
            {
                text = text.substring(j + i);
            }
        }

        String parts[] = new String[vector.size()];
        vector.copyInto(parts);
        return parts;
    }

    /**
     * Replaces every non-overlapping occurrence, scanning left to right from the end of each
     * match: ("aXbXc", "X", "--") gives "a--b--c", and ("aaa", "aa", "b") gives "ba". A null
     * argument, or no match, returns input itself.
     */
    public static String replaceAll(String input, String find, String replace) {

        if (input == null || find == null || replace == null) return input;

        int nextFind = input.indexOf(find);
        if (nextFind == -1) return input;

        char[] f = find.toCharArray();
        char[] r = replace.toCharArray();
        int findLen = f.length;
        int replaceLen = r.length;

        StringBuffer result = new StringBuffer();
        char[] q = input.toCharArray();
        int qLen = q.length;

        int i = 0;
        while (true) {
            // copy everything up to the next match
            if (i < nextFind) {
                result.append(q[i]);
                i++;
                continue;
            }

            // Skip the matched text in the input; the replacement goes in its place.
            i += findLen;
            for (int j = 0; j < replaceLen; j++) result.append(r[j]);

            // search for the following match
            int findIndex = 0;
            int pos = i;
            while (true) {
                if (pos >= qLen) {
                    nextFind = -1;
                    break;
                }
                if (findIndex < findLen) {
                    if (q[pos] == f[findIndex]) {
                        findIndex++;
                    } else {
                        // restart one character after the partial match began
                        pos -= findIndex;
                        findIndex = 0;
                    }
                }
                if (findIndex == findLen) {
                    // pos is the index of the match's last character, so this is where the match
                    // starts.
                    nextFind = pos - findLen + 1;
                    break;
                }
                pos++;
            }

            if (nextFind == -1) {
                for (int j = i; j < qLen; j++) result.append(q[j]);
                return result.toString();
            }
        }
    }
}
