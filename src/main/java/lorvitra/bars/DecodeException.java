/*
 * Checked exception that carries only a message.
 */
package lorvitra.bars;

class DecodeException extends Exception {
			DecodeException(String s) {
				super(s);
			}
}
