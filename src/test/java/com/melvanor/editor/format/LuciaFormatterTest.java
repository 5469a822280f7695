/*
 * Checks that LuciaFormatter spaces operators in single lines and in whole blocks of code.
 * Compound assignments and two-character comparisons must stay joined, plain assignment and
 * arithmetic gain one space on each side, and text inside string literals is left alone. Block
 * tests also check four-space indentation inside braces.
 */
package com.melvanor.editor.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LuciaFormatterTest {

    /**
     * Strips trailing whitespace so the single-line tests do not depend on whether the formatter
     * appends a newline or spaces.
     */
    private static String fmt(String line) {
        return LuciaFormatter.format(line).stripTrailing();
    }

    // ── compound assignment operators: must NOT be split ─────────────────────

    @Test void plusAssign_notSplit()    { assertEquals("this.value += this.step",  fmt("this.value += this.step")); }
    /**
     * Without spaces, "+=" must stay one operator and gain a single space on each side, rather
     * than being split into "+ =".
     */
    @Test void plusAssign_noSpaces_notSplit() { assertEquals("this.value += this.step", fmt("this.value+=this.step")); }

    @Test void minusAssign_notSplit()   { assertEquals("counter -= 1",  fmt("counter -= 1")); }
    @Test void minusAssign_noSpaces_notSplit() { assertEquals("counter -= 1", fmt("counter-=1")); }

    @Test void mulAssign_notSplit()     { assertEquals("total *= factor",  fmt("total *= factor")); }
    @Test void mulAssign_noSpaces_notSplit() { assertEquals("total *= factor", fmt("total*=factor")); }

    @Test void divAssign_notSplit()     { assertEquals("n /= 2",  fmt("n /= 2")); }
    @Test void divAssign_noSpaces_notSplit() { assertEquals("n /= 2", fmt("n/=2")); }

    @Test void modAssign_notSplit()     { assertEquals("x %= mod",  fmt("x %= mod")); }
    @Test void modAssign_noSpaces_notSplit() { assertEquals("x %= mod", fmt("x%=mod")); }

    // ── formatter run on whole method bodies ─────────────────────────────────

    @Test
    void plusAssign_insideMethod() {
        // The body line comes in unindented, and the formatter must indent it four spaces inside
        // the braces and leave the closing brace at column zero.
        String input = "fun tick() {\nthis.value += this.step\n}\n";
        String out   = LuciaFormatter.format(input).stripTrailing();
        String expected = "fun tick() {\n    this.value += this.step\n}";
        assertEquals(expected, out);
    }

    @Test
    void allCompoundOps_insideMethod() {
        // Checks all five compound operators in one body, each on its own line with the same
        // four-space indent.
        String input = "fun update(x) {\nx += 1\nx -= 2\nx *= 3\nx /= 4\nx %= 5\n}\n";
        String out = LuciaFormatter.format(input).stripTrailing();
        String expected = "fun update(x) {\n    x += 1\n    x -= 2\n    x *= 3\n    x /= 4\n    x %= 5\n}";
        assertEquals(expected, out);
    }

    // ── regular assignment still gets spaces ─────────────────────────────────

    @Test void simpleAssign_getsSpaces() { assertEquals("let x = 5", fmt("let x=5")); }
    /**
     * Input that is already spaced comes back unchanged, so spaces are not doubled.
     */
    @Test void simpleAssign_alreadySpaced() { assertEquals("let x = 5", fmt("let x = 5")); }
    /**
     * A type annotation gets a space after the colon but none before it, and the "=" before the
     * string value gains spaces on both sides.
     */
    @Test void fieldInitializer_stringValue() { assertEquals("let name: string = \"unknown\"", fmt("let name:string=\"unknown\"")); }

    // ── comparison operators preserved ───────────────────────────────────────

    @Test void equalEqual_preserved()   { assertEquals("if (a == b) {",  fmt("if(a==b){")); }
    /**
     * "!=" stays joined, a space goes between "if" and "(", and "){" becomes ") {".
     */
    @Test void notEqual_preserved()     { assertEquals("if (a != b) {",  fmt("if(a!=b){")); }
    @Test void lessOrEqual_preserved()  { assertEquals("if (a <= b) {",  fmt("if(a<=b){")); }
    @Test void greaterOrEqual_preserved(){ assertEquals("if (a >= b) {", fmt("if(a>=b){")); }

    // ── arithmetic operators get spaces ──────────────────────────────────────

    @Test void addition_getsSpaces()       { assertEquals("let r = a + b",  fmt("let r=a+b")); }
    /**
     * A binary minus between operands gets spaces like the other arithmetic operators.
     */
    @Test void subtraction_getsSpaces()    { assertEquals("let r = a - b",  fmt("let r=a-b")); }
    @Test void multiplication_getsSpaces() { assertEquals("let r = a * b",  fmt("let r=a*b")); }
    @Test void division_getsSpaces()       { assertEquals("let r = a / b",  fmt("let r=a/b")); }
    @Test void modulo_getsSpaces()         { assertEquals("let r = a % b",  fmt("let r=a%b")); }

    // ── string literals not mangled ───────────────────────────────────────────

    @Test
    void stringLiteral_notMangled() {
        // The += inside the string should not be split
        String input = "let msg = \"hello += world\"";
        // The output must equal the input exactly, so neither the "+=" nor the spacing inside the
        // quotes is changed.
        String out   = fmt(input);
        assertEquals(input, out);
    }

    @Test
    void returnWithAddition() {
        // After the return keyword, the expression is spaced the same as the right side of an
        // assignment.
        assertEquals("return a + b", fmt("return a+b"));
    }
}
