/*
 * A single-method reply callback, so a Kotlin lambda can stand for it; P9.c_2.d takes one.
 */
package X4

fun interface e_2 { fun reply(reply: Any?) }
