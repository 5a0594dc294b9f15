/*
 * Two holders, each of one optional j0.h_2 completer, with no logic.
 */
package Q

class m_2 { @JvmField var p: j0.h_2? = null }

class o_2 { @JvmField var k: j0.h_2? = null }
