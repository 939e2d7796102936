/*
 * Hosts the L2CAP service that clients connect to. start registers a discoverable service and runs
 * run on a new thread, which accepts clients while fewer than maxClients are connected and
 * otherwise waits on the clients list. Each accepted link becomes a PacketConnection that gets the
 * Navigator handler and this server as its listener. When a link closes, onConnectionClosed
 * removes that client and wakes the accept loop. The threads share the clients list and lock on
 * it; broadcast queues a packet on every client, and stop closes the notifier and all clients.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothServer implements Runnable, ConnectionListener {
	public Navigator handler;
	public UUID uuid;
	public String serviceName;
	public boolean stopped = true;
	/**
	 * Upper limit on connected clients; -1 means no limit.
	 */
	public int maxClients = 1;
	private Vector clients;
	private LocalDevice localDevice;
	public L2CAPConnectionNotifier notifier;

	public BluetoothServer (UUID serviceUuid) {
		uuid = serviceUuid;
	}

	public final void start () throws IOException, IllegalStateException {
		if (!stopped) {
			throw new IllegalStateException("");
		}

		stopped = false;
		clients = new Vector();

		String url;

		// Both MTUs are requested as 128 bytes; PacketConnection reads and sends in chunks of the
		// MTUs the link reports.
		url = "btl2cap://localhost:" + uuid.toString() + ";authenticate=false;authorize=false;encrypt=false;"
						+ "name=Poker;ReceiveMTU=128;TransmitMTU=128";

		localDevice = LocalDevice.getLocalDevice();
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		notifier = (L2CAPConnectionNotifier)Connector.open(url);
		ServiceRecord record = localDevice.getRecord(notifier);

		if (serviceName != null) {
			DataElement nameElement = new DataElement(DataElement.STRING, serviceName);
			// Attribute 0x100 carries the service name, the same attribute DeviceDiscoverer asks
			// for when it searches.
			record.setAttributeValue(0x100, nameElement);
		}

		localDevice.updateRecord(record);
		new Thread(this).start();
	}

	public final synchronized void broadcast (byte [] packet) throws Exception {
		Thread.sleep(100L);

		if (clients == null) {
			return;
		}

		synchronized (clients) {
			for (int i = 0; i < clients.size(); ++i) {
				((PacketConnection)clients.elementAt(i)).write(packet);
			}
		}
	}

	public final void stop () throws IOException {
		// Set first so the accept thread leaves its loop on its next pass.
		stopped = true;
		
		if (notifier != null) {
			notifier.close();
		}

		if (clients != null) {
			synchronized (clients) {
				// backwards, as each close removes its client from the list
				for (int i = clients.size() - 1; i >= 0; --i) {
					((PacketConnection)clients.elementAt(i)).close();
				}
			}
		}

		localDevice = null;
		notifier = null;
		clients = null;
	}

	public final void onConnectionClosed (PacketConnection closedConnection, boolean error) {
		// Read into a local because stop may set the field to null on another thread; a connection
		// that is already removed is left alone.
		Vector list = clients;

		if (list == null) {
			return;
		}

		synchronized (list) { 
			list.removeElement(closedConnection);
			// Wakes run when it is waiting because the server is full.
			list.notifyAll();
		}
	}

	public final void run () {
		while (true) {
			if (!stopped) {
				L2CAPConnection conn;
				RemoteDevice remote;
				PacketConnection client;

				try {
					// acceptAndOpen is called only while below the limit, and it blocks until a
					// client connects.
					if (maxClients == -1 || 
						clients.size() < maxClients) {
					conn = notifier.acceptAndOpen();
					remote = RemoteDevice.getRemoteDevice(conn);
					client = new PacketConnection(remote, conn);
					client.handler = handler;
					client.listener = this;
					client.start();

					synchronized(clients) {
						clients.addElement(client);
					}

					continue;
					}

					// full: wait until a client disconnects
					synchronized (clients) {
						try {
							if (maxClients != -1 && clients.size() >= maxClients) {
								clients.wait();
							}
						} catch (InterruptedException e) {
							// ignored
						}

						continue;
					}
				} catch (Exception e) {
					// Any failure, including the one after stop closes or clears the notifier,
					// goes back to the top, where a set stopped flag ends the thread.
					continue;
				}
			}

			break;
		}
	}

	public final int getClientCount () {
		if (null == clients)
			return 0;

		return clients.size();
	}
}
