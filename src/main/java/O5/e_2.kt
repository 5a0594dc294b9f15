/*
 * One-method interface mapping any nullable input to any nullable output.
 */
package O5

interface e_2 { fun apply(input: Any?): Any? }
