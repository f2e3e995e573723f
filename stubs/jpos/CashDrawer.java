// Stand-in: replaces the JavaPOS device controls library's CashDrawer control, which is not served here.
package jpos;

/**
 *
 * The CashDrawer device control; all its work is in BaseJposControl.<p>
 */
public class CashDrawer extends BaseJposControl {
}
