/**
 * Told when a PacketConnection closes; error is true when a failed receive or send closed it.
 */
public interface ConnectionListener {
	void onConnectionClosed (PacketConnection closedConnection, boolean error);
}
