/*
 * Empty class with no members; D3.z0_2.A takes it as its argument.
 */
package F3

class h_2
