/*
 * Holds one FontCallback, which may be null.
 */
package fonts

import common.FontCallback

class FontRequestHolder(@JvmField val callback: FontCallback?)
