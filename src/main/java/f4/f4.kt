/*
 * An empty class and y_2, an immutable holder of one nullable value.
 */
package f4

class t_2

class y_2(@JvmField val a: Any?)
