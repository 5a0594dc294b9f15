/*
 * A single-method interface mapping a microsecond time to a Long, shaped like I3.c_2.
 */
package z1

interface e_2 { fun b(timeUs: Long): Long }
