/*
 * Reformats text one line at a time. formatLine respaces each stripped line in a single
 * left-to-right pass, and format indents each line by the number of braces still open from earlier
 * lines. Quotes, // comments and verbatim tokens are checked before operators, so their characters
 * are copied rather than respaced. Depth is the only state carried from one line to the next.
 */
package com.melvanor.editor.format;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Formats Lucia source line by line: four spaces of indent for each open brace, single spaces
 * around assignment, arithmetic and comparison operators, "name: type", "if (" and ") {". Text in
 * quotes and after "//" stays as written.
 */
public final class LuciaFormatter {
    /** Two-character operators come first so that they are never split. */
    private static final List<String> OPERATORS = List.of(
            "+=", "-=", "*=", "/=", "%=", "==", "!=", "<=", ">=", "=", "+", "-", "*", "/", "%");
    /** Tokens that look like operators but are copied as they stand. */
    private static final List<String> VERBATIM = List.of("++", "--", "->", "=>", "::");
    private static final Pattern KEYWORD_BEFORE_PAREN = Pattern.compile("(^|\\W)(if|while|for)\\s*$");
    private static final Pattern ENDS_WITH_RETURN = Pattern.compile("(^|\\W)return\\s*$");
    /** After one of these (or at the start) a "+" or "-" is a sign, not an operator. */
    private static final String BEFORE_SIGN = "=+-*/%(,[{:<>!&|?";

    private LuciaFormatter() {
    }

    public static String format(String source) {
        StringBuilder result = new StringBuilder();
        int depth = 0;
        // The -1 limit keeps trailing empty strings, so trailing blank lines and a final newline
        // survive.
        String[] lines = source.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = formatLine(lines[n].strip());
            // A line starting with } is printed one level out, before its own brace lowers the
            // depth for the next line.
            int indent = line.startsWith("}") ? depth - 1 : depth;
            // Blank lines get no indentation.
            if (!line.isEmpty()) {
                result.append("    ".repeat(Math.max(0, indent))).append(line);
            }
            // Clamped at zero so that extra closing braces never give later lines a negative
            // indent. Example: "if(x){", "y=1", "}" gives "if (x) {", "    y = 1", "}".
            depth = Math.max(0, depth + braceBalance(line));
            if (n < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private static String formatLine(String line) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            String op = startingAt(line, i, OPERATORS);
            if (c == '"' || c == '\'') {
                int end = stringEnd(line, i);
                out.append(line, i, end);
                i = end;
            } else if (line.startsWith("//", i)) {
                out.append(line.substring(i));
                i = line.length();
            } else if (startingAt(line, i, VERBATIM) != null) {
                out.append(line, i, i + 2);
                i += 2;
            } else if (op != null && !isSign(op, out)) {
                trimEnd(out).append(' ').append(op).append(' ');
                i = skipSpaces(line, i + op.length());
            } else if (c == ':') {
                trimEnd(out).append(": ");
                i = skipSpaces(line, i + 1);
            } else if (c == '{') {
                // A brace at the line start stays alone; elsewhere it gets one space before it, so
                // "){" becomes ") {".
                trimEnd(out).append(out.isEmpty() ? "{" : " {");
                i++;
            } else if (c == '(' && KEYWORD_BEFORE_PAREN.matcher(out).find()) {
                trimEnd(out).append(" (");
                i = skipSpaces(line, i + 1);
            } else {
                out.append(c);
                i++;
            }
        }
        // Removes the space left after an operator at the end of the line.
        return out.toString().stripTrailing();
    }

    private static String startingAt(String line, int i, List<String> tokens) {
        // The first match in list order wins, which is why OPERATORS lists the two-character
        // tokens first.
        return tokens.stream().filter(token -> line.startsWith(token, i)).findFirst().orElse(null);
    }

    /**
     * Example: in "a-1" the '-' follows 'a' and is an operator; in "return -1" and "(-1" it is a
     * sign.
     */
    private static boolean isSign(String op, StringBuilder before) {
        if (!op.equals("-") && !op.equals("+")) {
            return false;
        }
        String text = before.toString().stripTrailing();
        return text.isEmpty()
                || BEFORE_SIGN.indexOf(text.charAt(text.length() - 1)) >= 0
                || ENDS_WITH_RETURN.matcher(text).find();
    }

    /** The index just past the closing quote, or the line's end; a backslash escapes one char. */
    private static int stringEnd(String line, int start) {
        char quote = line.charAt(start);
        int i = start + 1;
        while (i < line.length() && line.charAt(i) != quote) {
            // Example: a quoted a, backslash, quote, b skips the escaped quote and returns the
            // index just past the closing quote; an unclosed quote runs to the line's end.
            i += line.charAt(i) == '\\' ? 2 : 1;
        }
        return Math.min(line.length(), i + 1);
    }

    private static int braceBalance(String line) {
        int balance = 0;
        int i = 0;
        // Braces inside quotes or after // are not counted.
        while (i < line.length() && !line.startsWith("//", i)) {
            char c = line.charAt(i);
            if (c == '"' || c == '\'') {
                i = stringEnd(line, i);
                continue;
            }
            balance += c == '{' ? 1 : c == '}' ? -1 : 0;
            i++;
        }
        return balance;
    }

    /**
     * Only spaces are trimmed here, while skipSpaces skips any whitespace, tabs included.
     */
    private static StringBuilder trimEnd(StringBuilder out) {
        while (!out.isEmpty() && out.charAt(out.length() - 1) == ' ') {
            out.setLength(out.length() - 1);
        }
        return out;
    }

    private static int skipSpaces(String line, int i) {
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return i;
    }
}
