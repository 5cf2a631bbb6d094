/*
 * Checked exception for preWrite and postWrite calls that fall out of step.
 */
package net.raltalio.bandWidth;

class AsymmetricalCallException extends Exception {

	public AsymmetricalCallException(String message) {
		super(message);
	}
}
