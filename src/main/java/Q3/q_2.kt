/*
 * An empty class with no members or behavior.
 */
package Q3

class q_2
