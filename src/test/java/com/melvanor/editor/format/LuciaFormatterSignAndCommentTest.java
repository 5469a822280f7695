/*
 * Checks that formatting spaces out a plain assignment but leaves a unary minus, text after a line
 * comment and an increment operator as written.
 */
package com.melvanor.editor.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LuciaFormatterSignAndCommentTest {

    @Test
    void signsCommentsAndIncrementsStayWhole() {
        String input = "let x=-1 // a+b\nreturn -x\ni++\n";
        assertEquals("let x = -1 // a+b\nreturn -x\ni++\n", LuciaFormatter.format(input));
    }
}
