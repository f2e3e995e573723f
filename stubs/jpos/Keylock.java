// Stand-in: replaces the JavaPOS device controls library's Keylock control, which is not served here.
package jpos;

/**
 *
 * The Keylock device control; all its work is in BaseJposControl.<p>
 */
public class Keylock extends BaseJposControl {
}
