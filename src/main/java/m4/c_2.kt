/*
 * An empty class; D3.z0_2.r takes it as its argument.
 */
package m4

class c_2
