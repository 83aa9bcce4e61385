/*
 * Single-method callback that is given an event as a string.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

public interface ISocketCloseNotifier {
	void notify(String event);
}
