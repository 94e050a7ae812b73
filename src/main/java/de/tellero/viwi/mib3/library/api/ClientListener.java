package de.tellero.viwi.mib3.library.api;

/**
 * Interface for callbacks that inform the holder about state changes in the connection.
 */
public interface ClientListener {

	/**
	 * Callback that is called when the connection to the remote has been established.
	 * 
	 * @param viwiClient the connected client
	 */
	void connected(ViwiClient viwiClient);
	
	/**
	 * Reached through ClientContext only if a listener was supplied there.
	 */
	void disconnected(ViwiClient viwiClient);
	
}
