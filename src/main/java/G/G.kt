/*
 * Interfaces used by s0.d, which pulls images through i0_2, and by F.l_2, which maps strings to
 * G_2.
 */
package G

interface h0_2 { fun e(imageReader: i0_2) }

/** Image reader: latest image or null; IllegalStateException when closed. */
interface i0_2 { fun acquireLatestImage(): Any? }

class E_2

/** Camera: [release] completes once released. */
interface G_2 { fun release(): T5.d_2 }
