/*
 * Callback contract with one method that receives a message string.
 */
package ch.zalderia.plugin;

public interface ironCallBackInterface {
	    public void onShowMessage(String message);

}
