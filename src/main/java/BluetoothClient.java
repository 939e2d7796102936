/*
 * Client end of one Bluetooth link to a found service. connect opens an L2CAP connection from the
 * service record with no authentication or encryption, wraps it in a PacketConnection that runs on
 * its own thread, and passes the Navigator handler to it. The client listens for that connection
 * closing and then drops it, so isConnected turns false.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public final class BluetoothClient implements ConnectionListener {
	public Navigator handler;
	private ServiceRecord serviceRecord;
	public PacketConnection connection;

	public BluetoothClient (ServiceRecord record) {
		serviceRecord = record;
	}

	/**
	 * Drops the packet when not connected; otherwise it is only queued, and the connection's
	 * thread sends it.
	 */
	public final void send (byte [] packet) throws Exception {
		if (connection == null) {
			return;
		}

		connection.write(packet);
	}

	public final void connect () throws IOException {
		L2CAPConnection l2capConnection;

		l2capConnection = (L2CAPConnection)Connector.open(
			serviceRecord.getConnectionURL(
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false),
				Connector.READ_WRITE, true);
		connection = new PacketConnection(RemoteDevice.getRemoteDevice(l2capConnection), l2capConnection);
		// The handler is copied at this point, so it must be set before connect is called.
		connection.handler = handler;
		connection.listener = this;
		connection.start();
	}

	public final boolean isConnected () {
		if (connection != null) {
			return true;
		}
		
		return false;
	}

	public final void disconnect () throws IOException {
		if (connection != null) {
			connection.close();
		}

		connection = null;
	}

	public final void onConnectionClosed (PacketConnection closedConnection, boolean error) {
		if (closedConnection.equals(connection)) {
			connection = null;
		}
	}
}
