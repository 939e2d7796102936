/*
 * Carries packets with a one-byte length prefix over one L2CAP link on its own thread. write only
 * appends a frame to a send queue. run loops until closed: each pass reads at most one L2CAP
 * packet into the receive queue, hands at most one complete frame to the Navigator, and sends at
 * most one transmit-MTU chunk of the send queue, so frames may be split or joined across L2CAP
 * packets. A failure closes the link and tells the listener with error true. Connections are equal
 * when their remote Bluetooth addresses match.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;

public final class PacketConnection implements Runnable {
	private String address;
	private boolean closed = true;
	private L2CAPConnection connection;
	public Navigator handler;
	public ConnectionListener listener;
	private byte [] readBuffer = null;
	private byte [] pendingOut = new byte[5120];
	private int pendingOutLength = 0;
	private byte [] pendingIn = new byte[5120];
	private int pendingInLength = 0;
	private int pendingInRemaining = 0;

	public PacketConnection (RemoteDevice device, L2CAPConnection connection) throws IOException {
		address = device.getBluetoothAddress();
		// Asks the remote device for its name and discards it, so a failed query makes
		// construction throw.
		device.getFriendlyName(true);
		this.connection = connection;
	}

	public final void start () throws IOException {
		closed = false;
		new Thread(this).start();
	}

	public final void write (byte [] packet) throws Exception {
		appendOutgoing(packet);
	}

	public final void close () throws IOException {
		closed = true;

		if (connection != null)
			connection.close();
		connection = null;

		if (listener != null)
			listener.onConnectionClosed(this, false);
	}

	public final int hashCode () {
		return address.hashCode();
	}

	public final boolean equals (Object o) {
		if (o instanceof PacketConnection && ((PacketConnection)o).address.equals(address)) {
			return true;
		}

		return false;
	}

	private void receiveAndDispatch () throws Exception {
		byte [] packet = null;

		try {
			if (null != connection) {
				// ready keeps receive from blocking, so queued output is still sent while the peer
				// is silent.
				if (connection.ready()) {
					int mtu = connection.getReceiveMTU();

					if (0 < mtu) {
						if (null != readBuffer && readBuffer.length == mtu) {
							// A reused buffer is zeroed, so a shorter packet is followed by zeros,
							// which appendIncoming reads as the end of data rather than stale
							// frames.
							for (int i = 0; i < readBuffer.length; readBuffer [i++] = 0) {
							}
						} else {
							readBuffer = new byte [mtu];
						}

						connection.receive(readBuffer);
						appendIncoming(readBuffer);
					}
				}
			}

			packet = takeFrame();

			if (null != packet && handler != null)
				handler.receivePacket(this, packet);
		} catch (Exception e) {
			try {
				close();
			} catch (Exception ex) {
				// ignored
			}

			if (listener != null)
				listener.onConnectionClosed(this, true);
			throw e;
		}
	}

	public final void run () {
		while (!closed) {
			try {
				receiveAndDispatch();
				sendPending();
				Thread.yield();
			} catch (Exception e) {
				try {
					close();
				} catch (Exception ex) {
					// ignored
				}

				if (listener != null)
					listener.onConnectionClosed(this, true);
			}
		}
	}

	// frames are an unsigned length byte followed by that many payload bytes
	private synchronized void appendOutgoing (byte[] packet) throws Exception {
		if (null == packet || packet.length < 0) {
			return;
		}

		// Example: a 3-byte packet appends 03 and then its bytes, taking 4 bytes of the queue.
		pendingOut[pendingOutLength] = (byte)packet.length;
		System.arraycopy(packet, 0, pendingOut, pendingOutLength + 1, packet.length);
		pendingOutLength += packet.length + 1;
	}

	/**
	 * Synchronized with appendOutgoing, because write runs on callers' threads while this runs on
	 * the connection's thread.
	 */
	private synchronized byte[] takeOutgoing (int len) throws Exception {
		byte[] packet;

		if (pendingOutLength <= 0) {
			return null;
		}

		if (pendingOutLength < len) {
			len = pendingOutLength;
		}

		packet = new byte[len];
		System.arraycopy(pendingOut, 0, packet, 0, packet.length);
		System.arraycopy(pendingOut, packet.length, pendingOut, 0, pendingOut.length - packet.length);
		pendingOutLength -= packet.length;
		return packet;
	}

	// a zero where a length byte is expected marks the unused rest of the buffer
	private void appendIncoming (byte[] packet) throws Exception {
		if (null == packet || packet.length < 0) {
			return;
		}

		for (int i = 0; i < packet.length; ++i) {
			// pendingInRemaining counts payload bytes still owed to the current frame; at zero the
			// byte is a new length.
			if (0 == pendingInRemaining) {
				if (0 == packet[i]) {
					return;
				}

				pendingInRemaining = packet[i] & 0xFF;
			} else {
				--pendingInRemaining;
			}

			if (pendingInLength >= pendingIn.length) {
				throw new IOException("Receive buffer full");
			}

			pendingIn[pendingInLength] = packet[i];
			++pendingInLength;
		}
	}

	private byte[] takeFrame () throws Exception {
		byte[] packet;

		// A frame is complete once the queue holds its length byte plus that many bytes. Example:
		// 03 41 42 43 gives length 3 with 4 bytes queued, so 41 42 43 is returned and the rest
		// moves to the front.
		if (0 >= pendingInLength || (pendingIn[0] & 0xFF) >= pendingInLength) {
			return null;
		}

		packet = new byte[pendingIn[0] & 0xFF];
		System.arraycopy(pendingIn, 1, packet,  0, packet.length);
		System.arraycopy(pendingIn, packet.length + 1, pendingIn, 0, pendingIn.length - (packet.length + 1));
		pendingInLength -= packet.length + 1;
		return packet;
	}

	private void sendPending () throws Exception {
		byte[] packet;

		try {
			if (null != connection) {
				int mtu = connection.getTransmitMTU();

				if (0 < mtu) {
					packet = takeOutgoing(mtu);

					if (null != packet) {
						connection.send(packet);
					}
				}
			}
		} catch (Exception e) {
			try {
				close();
			} catch (Exception ex) {
				// ignored
			}

			if (listener != null) {
				listener.onConnectionClosed(this, true);
			}

			throw e;
		}
	}
}
