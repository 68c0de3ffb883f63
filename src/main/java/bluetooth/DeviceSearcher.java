package bluetooth;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import bluetooth.core.L2capSession;
import bluetooth.core.SessionListener;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Searches nearby devices for the game service and opens sessions to the services found.
 * A background thread drives the search, running one step every 500 ms.
 */
public final class DeviceSearcher implements DiscoveryListener, Runnable
{
	private final UUID uuid;
	private final int transMax;
	private final int accessCode;

	private DiscoveryAgent agent;

	private volatile boolean searchMode = false;
	private volatile boolean inquiryInProgress = false;
	private volatile int serviceSearchesInProgress = 0;
	private volatile Thread thread;

	private Vector unsearchedDevices = new Vector();
	private Vector pendingSearches = new Vector();
	public Hashtable discoveredServices = new Hashtable();
	private int connectedCount = 0;
	SessionListener manager;
	private MultiplayerSession screen;

	private static DeviceSearcher instance;

	boolean serverMode = false;
	boolean secureMode = false;
	
	public static boolean serverConnectionProcess = false;
	
	private boolean searching;

	private void setSearchMode(int router, boolean value)
	{
		Log.setValue("isSearchMode", "<" + router + ">" + value);
		searchMode = value;
	}

	DeviceSearcher(SessionListener manager, MultiplayerSession screen, String uid, int accessCode)
	{
		instance = this;
		this.screen = screen;
		this.manager = manager;

		this.uuid = new UUID(uid, false);
		this.accessCode = accessCode;

		String transMaxProp = LocalDevice.getProperty("bluetooth.sd.trans.max");
		Log.write("EVENTS", ".sd.trans.max:" + transMaxProp);
		// A missing or non-numeric property makes the constructor throw NumberFormatException.
		transMax = Integer.parseInt(transMaxProp);

		LocalDevice local;
		try {
			local = LocalDevice.getLocalDevice();
			agent = local.getDiscoveryAgent();

			// If the local device cannot be reached, the exception is swallowed, agent stays null
			// and the search thread is never started.
			startThread();
		}
		catch(BluetoothStateException ex) {
		}
	}

	private synchronized void startThread()
	{
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the search thread
	 */
	public final synchronized void stopThread()
	{
		thread = null;
	}

	/**
	 * Cancels the running inquiry and service searches, if a search was started.
	 */
	private boolean stopAllSearching(int k)
	{
		// Returns true at once when no search has been started since the last successful stop.
		if(!searching) {
			return true;
		}

		if(cancelPendingSearches())
		{
			inquiryInProgress = false;
			searching = false;
			Log.write("EVENTS", "STOPPED ALL SEARCHING![" + k + "]");
			return true;
		}
		else
		{
			Log.write("EVENTS", "COULDNT STOP![" + k + "]");
			// Stays true so a later step tries to cancel again.
			searching = true;
			return false;
		}
	}

	/**
	 * Opens a session to the service just discovered at address added, if the connection limit
	 * allows it
	 */
	private void addConnectedServices(String added)
	{
		Vector list = new Vector();
		ServiceRecord record = (ServiceRecord) discoveredServices.get(added);
		// A phone that has a gate is not opened again, but for the one awaited in state 13: a
		// second link to a joined phone fails, and the failure would erase its gate. Services
		// stored before were opened when they were found.
		boolean hasGate = false;
		for(Enumeration gates = screen.gatesById.elements(); gates.hasMoreElements(); )
		{
			hasGate |= ((ClientGate) gates.nextElement()).address.equals(added);
		}
		if(!hasGate || screen.state == 13)
		{
			list.addElement(record);
		}

		if(list.size() > 0)
		{
			String devicesMax = LocalDevice.getProperty("bluetooth.connected.devices.max");
			Log.write("EVENTS", ".devices.max:" + devicesMax);
			// Integer.parseInt throws NumberFormatException if the property is missing or not a
			// number.
			int max = Integer.parseInt(devicesMax);

			// The list and the links of the gates already there must fit under the stack's
			// connected-device limit. For example, with max 7 and 3 gates, 1 service gives 4 <= 7
			// and is opened; with 7 gates it is not.
			connectedCount = screen.gatesById.size();
			int num = connectedCount + list.size();
			if(num <= max)
			{
				connectServices(list);
			}
		}
	}

	/**
	 * Cancels the inquiry and all pending service searches.
	 * Returns false if the inquiry could not be stopped.
	 */
	private boolean cancelPendingSearches()
	{
		boolean retVal = true;

		if (inquiryInProgress)
		{
			Log.write("EVENTS", "force to stop");
			// If cancelInquiry reports no inquiry to cancel, a new inquiry is started and
			// cancelled at once so the stack is left with no inquiry running. Only a
			// BluetoothStateException from that restart makes this method return false.
			if(agent.cancelInquiry(this))
			{
				inquiryInProgress = false;
			}
			else
			{
				try
				{
					agent.startInquiry(accessCode, this);
					agent.cancelInquiry(this);
					inquiryInProgress = false;
				}
				catch(BluetoothStateException ex)
				{
					retVal = false;
					Log.write("EVENTS", "DAgent durdurulamad\u0131!:" + ex);
				}
			}
		}

		// Always removes the first entry, so the loop drains the list even though each removal
		// shifts the remaining entries. Each entry is {Integer transaction id, RemoteDevice}.
		while(pendingSearches.size() > 0)
		{
			Object[] pair = (Object[]) pendingSearches.elementAt(0);
			Integer value = (Integer) pair[0];
			agent.cancelServiceSearch(value.intValue());

			pendingSearches.removeElement(pair);
		}

		return retVal;
	}

	/**
	 * Returns the friendly name of the device, or its address if the name cannot be read
	 */
	private static String deviceName(RemoteDevice remoteDevice)
	{
		if(remoteDevice == null)
		{
			return "null device";
		}

		try
		{
			// false means the name may come from the cache instead of asking the remote device; if
			// that fails, the address is used.
			return remoteDevice.getFriendlyName(false);
		}
		catch(Exception e)
		{
			return remoteDevice.getBluetoothAddress();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//  DiscoveryListener interface
	// /////////////////////////////////////////////////////////////////////////
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		// Only devices whose major class is phone (0x200) are kept; all others are ignored.
		boolean isPhone = deviceClass.getMajorDeviceClass() == 0x200;
		if(!isPhone)
		{
			return;
		}

		if(screen.state == 2)
		{
			boolean connected = false;
			for(Enumeration en = screen.gatesById.elements(); en.hasMoreElements(); )
			{
				ClientGate gate = (ClientGate)en.nextElement();
				// A device that already has a gate is not searched again, whatever state the gate
				// is in.
				if(gate.address.equals(remoteDevice.getBluetoothAddress()))
				{
					if(gate.state != 5)
					{
						Log.write("EVENTS", "NotConnectedYet[" + remoteDevice.getBluetoothAddress() + "]");
					}
					connected = true;
					break;
				}
			}
			if(!connected)
			{
				unsearchedDevices.addElement(remoteDevice);
				Log.write("EVENTS", "NewDevice[" + remoteDevice.getBluetoothAddress() + "]");
			}
			else
			{
				Log.write("EVENTS", "AlreadyConnected[" + remoteDevice.getBluetoothAddress() + "]");
			}
		}
		else if(screen.state == 13)
		{
			String serverAddress = remoteDevice.getBluetoothAddress();
			// In this state only the address of the first pending gate is accepted, and that gate
			// must exist.
			ClientGate serverGate = (ClientGate)screen.pendingGates.elementAt(0);
			if(serverGate.address.equals(serverAddress))
			{
				unsearchedDevices.addElement(remoteDevice);
			}
		}
	}

	public final void inquiryCompleted(int discType)
	{
		if(!searchMode)
		{
			return;
		}

		// Only a non-error completion clears inquiryInProgress, which lets runSearchStep start
		// service searches or a new inquiry.
		if(discType == DiscoveryListener.INQUIRY_ERROR)
		{
			screen.onSearchFailed();
			Log.write("EVENTS", "InquiryComp1[" + getStatusName(discType) + "]");
		}
		else
		{
			Log.write("EVENTS", "InquiryComp2[" + getStatusName(discType) + "]");
			inquiryInProgress = false;
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records)
	{
		if(!searchMode)
		{
			return;
		}
		// While this flag is set, runSearchStep returns without doing anything. A failed session
		// open in connectServicesWithMode clears it, and so does the session once it has connected
		// or failed.
		setServerConnectionProcess(1, true);

		String lastAddress = "";
		Log.write("EVENTS", "Service Discovered[" + records.length + "]");

		for(int i = 0; i < records.length; i++)
		{
			ServiceRecord record = records[i];
			RemoteDevice remDev = record.getHostDevice();
			if(!(remDev.getBluetoothAddress()).equals(lastAddress))
			{
				lastAddress = remDev.getBluetoothAddress();
				Log.write("EVENTS", lastAddress);
			}
		}

		// Only the first record is kept, keyed by its host address, so a device that reports more
		// records or reports again is added only once.
		if(records.length >= 1)
		{
			ServiceRecord record = records[0];
			RemoteDevice remDev = record.getHostDevice();
			String addr = remDev.getBluetoothAddress();
			Log.write("EVENTS", "Added[" + remDev.getBluetoothAddress() + "]");

			if(!discoveredServices.containsKey(addr))
			{
				discoveredServices.put(addr, records[0]);
				// The new service is opened here, if its phone has no gate.
				addConnectedServices(addr);
			}
		}
		else
		{
			Log.write("EVENTS", "Len Not Available:" + records.length);
		}
	}

	private static String getStatusName(int k)
	{
		switch(k)
		{
		case INQUIRY_COMPLETED: return "INQUIRY_COMPLETED";
		case INQUIRY_TERMINATED: return "INQUIRY_TERMINATED";
		case INQUIRY_ERROR: return "INQUIRY_ERROR";
		case SERVICE_SEARCH_NO_RECORDS: return "SERVICE_SEARCH_NO_RECORDS";
		case SERVICE_SEARCH_DEVICE_NOT_REACHABLE: return "SERVICE_SEARCH_DEVICE_NOT_REACHABLE";
		case SERVICE_SEARCH_ERROR: return "SERVICE_SEARCH_ERROR";
		case SERVICE_SEARCH_TERMINATED: return "SERVICE_SEARCH_TERMINATED";
		case SERVICE_SEARCH_COMPLETED: return "SERVICE_SEARCH_COMPLETED";
		}

		return "NOTHING";
	}

	public final void serviceSearchCompleted(int transID, int discType)
	{
		// This count, not pendingSearches, is what runSearchStep and startInquiry compare against
		// transMax and zero. It drops for a search cancelled by a stop too, and under the lock
		// that runSearchStep raises it with.
		synchronized(this)
		{
			serviceSearchesInProgress--;
		}
		if(!searchMode)
		{
			return;
		}

		Log.write("EVENTS", "ServiceSComp[" + transID + "][" + getStatusName(discType) + "]");

		for(int i = 0; i < pendingSearches.size(); i++)
		{
			Object[] pair = (Object[]) pendingSearches.elementAt(i);
			Integer id = (Integer) pair[0];

			if(id.intValue() == transID)
			{
				pendingSearches.removeElement(pair);

				return;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//  Runnable.interface
	// /////////////////////////////////////////////////////////////////////////
	public final void run()
	{
		Thread thisThread = Thread.currentThread();
		// The loop runs only while the thread field still points at this thread; stopThread sets
		// it to null, so the loop ends after the current step instead of being interrupted.
		while(thread == thisThread)
		{
			synchronized(this)
			{
				// Checked again under the monitor, because stopThread may have cleared the field
				// between the loop test and taking the lock.
				if(thread != thisThread)
				{
					return;
				}

				runSearchStep();

				try
				{
					// wait releases the monitor, so synchronized methods such as stopThread can
					// run during the 500 ms pause between steps.
					wait(500);
				}
				catch(InterruptedException ex)
				{
				}
			}

			if(thread != thisThread)
			{
				// thread sonlandirilmis ya da değiştirilmis
				return;
			}
		}
	}

	/**
	 * Writes debug values for the most recent instance. When no instance exists, only "instance"
	 * is logged, with the value "null".
	 */
	public static void dumpState()
	{
		String name = "instance";
		String value = "null";
		if(instance != null)
		{
			Log.setValue("numServiceSearchesInProgress", "" + instance.serviceSearchesInProgress);

			if(instance.unsearchedDevices != null)
			{
				Log.setValue("unsearchedRemoteDevices", "" + instance.unsearchedDevices.size());
			}
			else
			{
				Log.setValue("unsearchedRemoteDevices", "null");
			}
			Log.setValue("sdTransMax", "" + instance.transMax);

			Log.setValue("inquiryInProgress", "" + instance.inquiryInProgress);

			if(instance.unsearchedDevices != null)
			{
				Log.setValue("unsearchedRemoteDevices", "" + instance.unsearchedDevices.size());
			}
			else
			{
				Log.setValue("unsearchedRemoteDevices", "null");
			}

			if(instance.screen != null)
			{
				if(instance.screen.pendingGates != null)
				{
					Log.setValue("serverScreen.breakers", "" + instance.screen.pendingGates.size());
				}
				else
				{
					Log.setValue("serverScreen.breakers", "null1");
				}
			}
			else
			{
				Log.setValue("serverScreen.breakers", "null2");
			}
			name = "searchStatus";
			value = "" + instance.searching;
		}

		Log.setValue(name, value);
	}

	/**
	 * One step of the search loop: starts the next service search or a new inquiry
	 */
	private void runSearchStep()
	{
		if(!searchMode)
		{
			stopAllSearching(111);
			return;
		}
		
		if (isServerConnectionProcess())
		{
			return;
		}

		// Service searches start only after the inquiry has finished, and at most transMax run at
		// once.
		if(unsearchedDevices.size() > 0
				&& serviceSearchesInProgress < transMax
				&& !inquiryInProgress)
		{
			synchronized(this)
			{
				RemoteDevice remoteDevice = null;
				Log.write("EVENTS", "DOSS1:");

				if(screen.state == 13)
				{
					String serverAddress = ( (ClientGate) screen.pendingGates.elementAt(0)).address;
					for(int i = 0; i < unsearchedDevices.size(); i++)
					{
						RemoteDevice remDev = (RemoteDevice) unsearchedDevices.elementAt(i);
						if(remDev.getBluetoothAddress().equals(serverAddress))
						{
							remoteDevice = remDev;
							break;
						}
					}

					// The server device was not found among the results, so the list is cleared
					// and the inquiry is repeated until the server shows up.
					if(remoteDevice == null)
					{
						unsearchedDevices.removeAllElements();
						startInquiry(10);
						return;
					}
				}
				else
				{
					if(unsearchedDevices.size() == 0)
					{
						startInquiry(111);
						return;
					}

					remoteDevice = (RemoteDevice) unsearchedDevices.elementAt(0);
				}

				Log.write("EVENTS", "DOSS5:" + deviceName(remoteDevice));
				UUID[] uids =
				{
					uuid
				};

				try
				{
					// The counter is raised before searchServices is called and lowered again if
					// searching has been switched off meanwhile or the call throws.
					serviceSearchesInProgress++;

					Log.write("EVENTS", "DOSS5:" + deviceName(remoteDevice) + ">starting");

					if (!searchMode)
					{
						serviceSearchesInProgress--;
						return;
					}
					int tranID = agent.searchServices(null, uids, remoteDevice, this);

					Object[] pair = new Object[]
						{
							new Integer(tranID), remoteDevice
						};
					// The device is recorded as pending before it is removed from
					// unsearchedDevices, so cancelPendingSearches can cancel this search by its
					// transaction id.
					pendingSearches.addElement(pair);

					unsearchedDevices.removeElement(remoteDevice);

					Log.write("EVENTS", "DOSS6[" + tranID + "][" + deviceName(remoteDevice) + "]:" + unsearchedDevices.size());
				}
				catch(BluetoothStateException ex)
				{
					serviceSearchesInProgress--;
				}
			}
		}
		else if(!inquiryInProgress && pendingSearches.size() == 0 && unsearchedDevices.size() == 0 && searchMode)
		{
			if(screen.state == 2)
			{
				startInquiry(2);
			}
			else if(screen.state == 13)
			{
				startInquiry(3);
			}
		}
		else if(!searchMode)
		{
			stopAllSearching(14);
		}
	}

	private void connectServices(Vector serviceList)
	{
		// 2: secure server, 1: insecure server, 0: no server
		int securityMode = (serverMode) ? (secureMode) ? 2 : 1 : 0;
		connectServicesWithMode(serviceList, securityMode);
	}

	public static void setServerConnectionProcess(int router, boolean value)
	{
		Log.setValue("isServerConnectionProcess", "<" + router + ">" + value);
		serverConnectionProcess = value;	
	}
	
	private static boolean isServerConnectionProcess()
	{
		return serverConnectionProcess;
	}

	private void connectServicesWithMode(Vector serviceList, int securityMode)
	{
		for(int i = 0; i < serviceList.size(); i++)
		{
			ServiceRecord record = (ServiceRecord)serviceList.elementAt(i);
			// A null session counts as a failed connection, and the pause set in
			// servicesDiscovered is lifted.
			L2capSession session = L2capSession.open(manager, record, securityMode);

			if (session != null)
			{
				session.start();
			}
			else
			{
				setServerConnectionProcess(2, false);
				Log.write("ERROR", "tekrar:" + record.getHostDevice().getBluetoothAddress());
			}
		}
	}

	final void startSearch()
	{
		setSearchMode(1, true);
	}

	final void stopSearch()
	{
		setSearchMode(2, false);
	}

	/**
	 * Clears the found devices and services and starts a new inquiry.
	 * Returns false if searching is off or a search is still running.
	 */
	private boolean startInquiry(int k)
	{
		if(!searchMode)
		{
			return false;
		}

		// This flag is set even when no inquiry starts, so stopAllSearching will still try to
		// cancel.
		searching = true;

		Log.write("EVENTS", "Start Inquery[" + k + "]");

		// A new inquiry starts only when nothing is running. Otherwise it would clear devices and
		// services that running searches still refer to.
		if(!inquiryInProgress && serviceSearchesInProgress == 0)
		{
			unsearchedDevices.removeAllElements();
			// The Hashtable is modified while its keys are being enumerated.
			for(Enumeration en = discoveredServices.keys(); en.hasMoreElements(); )
			{
				Object key = en.nextElement();

				discoveredServices.remove(key);
			}

			try
			{
				LocalDevice device = LocalDevice.getLocalDevice();

				// The local device is made not discoverable before the inquiry starts.
				device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

				agent.startInquiry(accessCode, this);
				inquiryInProgress = true;
			}
			catch(BluetoothStateException ex)
			{

			}
		}
		else
		{
			Log.write("EVENTS", "Fail!:" + inquiryInProgress + ":" + serviceSearchesInProgress);
			return false;
		}
		return true;
	}
}
