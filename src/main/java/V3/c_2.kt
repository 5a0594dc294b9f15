/*
 * An empty class; D3.z0_2.B takes it as its argument.
 */
package V3

class c_2
