/*
 * Checked exception thrown when preWrite and postWrite calls fall out of step.
 */
package net.raltalio.bandWidth;

public class AsymmetricalCallException extends Exception {
    	public AsymmetricalCallException(String message){
    		super(message);
    	}
}
