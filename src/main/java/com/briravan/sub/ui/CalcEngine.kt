/*
 * Evaluates a calculator expression string to a Double by recursive descent. evaluate first
 * rewrites display symbols into ASCII operators, names and bracketed constants, then hands the
 * text to a fresh Parser. Every level of the Parser advances one shared cursor, pos: expr handles
 * + and −, term handles * and /, power handles ^, unary handles signs, postfix handles !, and atom
 * handles numbers, brackets and named functions. Malformed input, leftover text and NaN or
 * infinite results raise exceptions instead of returning a value.
 */
package com.briravan.sub.ui

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.pow

/** Scientific engine: + − × ÷ ^, ( ), unary−, !, √, π, e, ln, log, sin, cos, tan. */
internal object CalcEngine {

    /**
     * √ becomes a bare name that must be followed by a bracket, so "√(9)" gives 3 but "√9" throws.
     */
    fun evaluate(raw: String): Double {
        var input = raw
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace("√", "sqrt")
            .replace("π", "($PI)")
        // Euler's number as the standalone atom `e` (not inside words).
        input = Regex("(?<![a-z])e(?![a-z])").replace(input, "($E)")

        val parser = Parser(input)
        val result = parser.expr()
        parser.ws()
        if (!parser.end()) throw IllegalArgumentException("trailing")
        // Division by zero gives Infinity and ln(-1) gives NaN, and both end here as an
        // ArithmeticException.
        if (result.isNaN() || result.isInfinite()) throw ArithmeticException("nan")
        return result
    }

    private class Parser(private val source: String) {
        private var pos = 0

        fun ws() {
            while (pos < source.length && source[pos] == ' ') pos++
        }

        fun end(): Boolean = pos >= source.length

        fun peek(): Char? {
            ws()
            return if (pos < source.length) source[pos] else null
        }

        fun expr(): Double {
            var acc = term()
            while (true) {
                when (peek()) {
                    '+' -> { pos++; acc += term() }
                    '-' -> { pos++; acc -= term() }
                    else -> return acc
                }
            }
        }

        fun term(): Double {
            var acc = power()
            while (true) {
                when (peek()) {
                    '*' -> { pos++; acc *= power() }
                    '/' -> { pos++; acc /= power() }
                    else -> return acc
                }
            }
        }

        /**
         * Unary signs bind tighter than ^, so "-2^2" reads as (-2)^2 = 4. Recursing on the right
         * makes "2^3^2" equal 2^9 = 512.
         */
        fun power(): Double {
            val base = unary()
            if (peek() == '^') {
                pos++
                return base.pow(power()) // right-associative
            }
            return base
        }

        fun unary(): Double {
            return when (peek()) {
                '-' -> { pos++; -unary() }
                '+' -> { pos++; unary() }
                else -> postfix()
            }
        }

        fun postfix(): Double {
            var value = atom()
            // Each further ! applies again, so "3!!" is 6! = 720.
            while (peek() == '!') {
                pos++
                value = factorial(value)
            }
            return value
        }

        fun atom(): Double {
            val c = peek() ?: throw IllegalArgumentException("eof")
            if (c == '(') {
                pos++
                val v = expr()
                if (peek() != ')') throw IllegalArgumentException("paren")
                pos++
                return v
            }
            if (c.isLetter()) {
                val start = pos
                // Name letters are read without skipping spaces, but peek() below does skip them,
                // so "sin (30)" is accepted.
                while (pos < source.length && source[pos].isLetter()) pos++
                val name = source.substring(start, pos)
                if (peek() != '(') throw IllegalArgumentException("name $name")
                pos++
                val v = expr()
                if (peek() != ')') throw IllegalArgumentException("paren")
                pos++
                return func(name, v)
            }
            val start = pos
            while (pos < source.length && (source[pos].isDigit() || source[pos] == '.')) pos++
            if (pos == start) throw IllegalArgumentException("num")
            return source.substring(start, pos).toDouble()
        }

        /**
         * Trig arguments are in degrees, so sin(30) yields 0.5.
         */
        fun func(name: String, x: Double): Double = when (name) {
            "sin" -> Math.sin(Math.toRadians(x))
            "cos" -> Math.cos(Math.toRadians(x))
            "tan" -> Math.tan(Math.toRadians(x))
            "ln" -> Math.log(x)
            "log" -> Math.log10(x)
            "sqrt" -> Math.sqrt(x)
            "abs" -> Math.abs(x)
            else -> throw IllegalArgumentException("func $name")
        }

        fun factorial(x: Double): Double {
            val n = x.toInt()
            // Rejects negatives, fractions such as 2.5 (truncated to 2, which no longer equals x)
            // and anything above 170, because 171! exceeds the Double range.
            if (n < 0 || n.toDouble() != x || n > 170) throw ArithmeticException("fact")
            var acc = 1.0
            // For 0 and 1 the range is empty, so the result stays 1.
            for (i in 2..n) acc *= i
            return acc
        }
    }
}
