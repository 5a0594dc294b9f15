/*
 * Handler interface c_2 answers a message through an X4.e_2; b_2 has one reply method taking a
 * message.
 */
package P9

interface c_2 { fun d(message: Any?, reply: X4.e_2) }

interface b_2 { fun reply(message: Any?) }
