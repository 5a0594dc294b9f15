package F9

/** Key-event responder. */
fun interface y_2 { fun f(handled: Boolean) }
