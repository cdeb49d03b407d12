package kmi.smarts.lib;

/**
 * Product feature checks of the acquisition program.
 */
public class SMARTSModuleFactory {
	/**
	 * Tells whether a product feature such as "Product.VIM" is registered. The registry that held
	 * these flags belongs to the acquisition program, which is not part of this tree, so no
	 * feature reads as registered.
	 */
	public static boolean stringRegCheck( String key) {
		return false;
	}
}
