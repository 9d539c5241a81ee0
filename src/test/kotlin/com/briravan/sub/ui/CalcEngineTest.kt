package com.briravan.sub.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CalcEngineTest {
    @Test
    fun rulesOfTheGrammar() {
        assertEquals(512.0, CalcEngine.evaluate("2^3^2"), 0.0)
        assertEquals(4.0, CalcEngine.evaluate("−2^2"), 0.0)
        assertEquals(720.0, CalcEngine.evaluate("3!!"), 0.0)
        assertEquals(0.5, CalcEngine.evaluate("sin(30)"), 1e-12)
        assertEquals(3.0, CalcEngine.evaluate("√(9)"), 0.0)
        assertEquals(Math.PI * Math.E, CalcEngine.evaluate("π×e"), 1e-12)
    }

    @Test
    fun malformedAndUndefinedInputThrow() {
        assertThrows(IllegalArgumentException::class.java) { CalcEngine.evaluate("2 3") }
        assertThrows(IllegalArgumentException::class.java) { CalcEngine.evaluate("sin 3") }
        assertThrows(ArithmeticException::class.java) { CalcEngine.evaluate("2.5!") }
    }
}
