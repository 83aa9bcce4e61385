/*
 * Checked exception that adds nothing to Exception beyond a serialization id.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

public class ConnectionClosedException extends Exception {
 
	private static final long serialVersionUID = 3272860852802385175L;

	
}
