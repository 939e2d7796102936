/*
 * Finds nearby phones that offer one service UUID and reports each match to a Navigator.
 * startDiscovery starts a general inquiry whose callbacks fill devices. A second thread waits for
 * the inquiry to end and then runs one service search per device in turn, polling the inquiring
 * and searching flags that the callbacks clear. Found records go into services and to
 * serviceFound. stopDiscovery cancels whatever is still running, calls discoveryFinished and
 * detaches the Navigator.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class DeviceDiscoverer implements DiscoveryListener {
	private UUID serviceUuid;
	private DiscoveryAgent agent;
	public boolean inquiring;
	public boolean searching;
	private int searchTransactionId;
	public Vector devices = new Vector();
	public Vector services = new Vector();
	private Navigator listener;
	public int completedSearches = 0;

	public DeviceDiscoverer (String uuidText, boolean shortUuid) throws IOException {
		this(new UUID(uuidText, shortUuid));
	}

	public DeviceDiscoverer (UUID uuid) throws IOException {
		// Makes construction fail with an IOException when the local Bluetooth device cannot be
		// obtained; the name itself is discarded.
		LocalDevice.getLocalDevice().getFriendlyName();
		serviceUuid = uuid;
	}

	public final void startDiscovery (Navigator navigator) throws IOException {
		stopDiscovery();
		services.removeAllElements();
		devices.removeAllElements();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		listener = navigator;
		searching = true;
		inquiring = true;
		agent.startInquiry(DiscoveryAgent.GIAC, this);
		
		new Thread() {
			public final void run() {
				searchAllDevices();
			}
		}.start();
	}

	public final void stopDiscovery () {
		// Acts only while a Navigator is attached and then clears it, so discoveryFinished is sent
		// once even though searchAllDevices also calls this.
		if (listener != null) {
			if (inquiring)
				agent.cancelInquiry(this);

			if (searching)
				agent.cancelServiceSearch(searchTransactionId);

			listener.discoveryFinished();

			try {
				Thread.sleep(500L);
			} catch (Exception e) {
				// ignored
			}

			listener = null;
		}
	}

	private void notifyServiceFound (String deviceName, ServiceRecord record) {
		if (listener != null) {
			listener.serviceFound(deviceName, record);
		}
	}

	public final BluetoothServer createServer () throws IOException  {
		return new BluetoothServer(serviceUuid);
	}

	public final BluetoothClient createClient (ServiceRecord serviceRecord) throws IOException {
		return new BluetoothClient(serviceRecord);
	}

	public final void servicesDiscovered (int transactionId, ServiceRecord [] records) {
		try {
			// Only a batch with exactly one record is reported and kept.
			if (records.length == 1) {
				synchronized (services) {
					notifyServiceFound(records[0].getHostDevice().getFriendlyName(false), records[0]);
					services.addElement(records[0]);
				}
			}
		} catch (Exception e) {
			// ignored
		}
	}

	public final void serviceSearchCompleted (int transactionId, int responseCode) {
		++completedSearches;
		searching = false;
	}

	public final void deviceDiscovered (RemoteDevice device, DeviceClass deviceClass) {
		// Only phones are kept; while a Navigator is attached, a phone whose name cannot be read
		// from the device is skipped.
		if (deviceClass.getMajorDeviceClass() == DeviceClass.PHONE) {
			if (listener != null)
				try {
					device.getFriendlyName(false);
				} catch (IOException e) {
					return;
				}
			synchronized (devices) {
				devices.addElement(device);
			}
		}
	}

	public final void inquiryCompleted (int discType) {
		// A terminated or failed inquiry empties the device list, so no service search follows.
		if (DiscoveryListener.INQUIRY_COMPLETED != discType)
			devices.removeAllElements();
		inquiring = false;
	}

	public final void searchAllDevices () {
		while (inquiring) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				// ignored
			}
		}

		for (int i = 0; i < devices.size(); ++i) {
			synchronized (this) {
				try {
					RemoteDevice device = (RemoteDevice)devices.elementAt(i);
					searching = true;
					int [] attrSet = {
						0x100
					};
					UUID [] uuidSet = new UUID[1];
					uuidSet[0] = serviceUuid;
					// Asks only for attribute 0x100, the service name the server sets, then polls
					// until serviceSearchCompleted clears searching, so searches run one at a
					// time.
					searchTransactionId = agent.searchServices(attrSet, uuidSet, device, this);

					while (searching) {
						try {
							Thread.sleep(100L);
						} catch (Exception e) {
							// ignored
						}
					}
				} catch (Exception e) {
					// ignored
				}
			}
		}

		searching = false;
		stopDiscovery();
	}
}
