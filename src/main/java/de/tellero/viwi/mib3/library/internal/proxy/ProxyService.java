/*
 * Runs an Android service that starts a proxy server over a Bluetooth or a VEX communication
 * channel and reports the server's state to the app through local broadcasts. An integer extra on
 * each start intent chooses the channel. onCreate builds the ProxyServer, passing the service
 * itself. Each start command and each state-change callback broadcast the current state again.
 * Clients bound in the same process get the service instance through its binder.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.bluetooth.channel.BluetoothCommunicationChannel;
import de.tellero.viwi.mib3.library.internal.diagnostic.InternalDiagnosticFacility;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.vex.channel.VexCommunicationChannel;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ProxyService extends Service implements ProxyServerListener {

	/**
	 * Key of the integer extra that selects the channel. Its values are the two constants below,
	 * and a missing extra counts as Bluetooth.
	 */
	public static final String EXTRA_CHANNEL_TYPE = "de.tellero.viwi.mib3.library.internal.proxy.";

	/**
	 * Value for BLUETOOTH
	 */
	public static final int EXTRA_CHANNEL_TYPE_BLUETOOTH = 1;
	/**
	 * Value for VEX
	 */
	public static final int EXTRA_CHANNEL_TYPE_VEX = 2;

	public static final String NOTIFICATION_SPP_PROXY_STARTED = "de.tellero.viwi.proxy.started";
	public static final String NOTIFICATION_SPP_PROXY_STOPPED = "de.tellero.viwi.proxy.stopped";

	public static final String ACTION_START_PROXY = "de.tellero.viwi.mib3.library.internal.proxy.ACTION_START_PROXY";
	public static final String ACTION_BT_DEVICE_CONNECTED = "de.tellero.viwi.mib3.library.internal.proxy.ACTION_BT_DEVICE_CONNECTED";
	/**
	 * Extra key the Bluetooth start path reads to get the target BluetoothDevice. It matches the
	 * platform's standard device extra name.
	 */
	public static final String EXTRA_BLUETOOTH_DEVICE = "android.bluetooth.device.extra.DEVICE";

	private final IBinder proxyServiceBinder = new LocalProxyServiceBinder();

	private ProxyServer proxyServer;
	private ScheduledExecutorService scheduledExecutorService;

	@Override
	public void onCreate() {
		this.proxyServer = new ProxyServer(this);
		this.scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
	}

	@Override
	public void onDestroy() {

		// Stops the server only if it is running. shutdownNow then cancels the executor's pending
		// tasks.
		if (proxyServer.isStarted()) {
			proxyServer.stopServer();
		}

		if (scheduledExecutorService != null) scheduledExecutorService.shutdownNow();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		L.v("Handle intent action '%s'. Proxy server is stopped: %s.", intent.getAction(),
				proxyServer.isStopped());

		// A missing extra falls back to 1, so the Bluetooth path runs. Any other unknown value
		// only logs an error and starts nothing.
		int channelType = intent.getIntExtra(EXTRA_CHANNEL_TYPE, 1);
		if (channelType == EXTRA_CHANNEL_TYPE_BLUETOOTH) startBluetoothProxyServer(intent);
		else if (channelType == EXTRA_CHANNEL_TYPE_VEX) startVexProxyServer(intent);
		else L.e("Could not start proxy server. Unknown channel type: " + channelType);

		// Broadcasts the current state even when nothing was started, so a sender learns whether
		// the server is already up.
		notifyProxyServerState();

		// If the system kills the process, the service is not recreated until another start intent
		// arrives.
		return START_NOT_STICKY;
	}

	private void startBluetoothProxyServer(final Intent intent) {
		L.i("Proxy service start for bluetooth channel triggered by app.");
		BluetoothDevice btDevice = null;

		// Without extras the device stays null and is passed on as null to
		// BluetoothCommunicationChannel.
		if (intent.getExtras() != null)
			btDevice = (BluetoothDevice) intent.getExtras().get(EXTRA_BLUETOOTH_DEVICE);

		startBluetoothProxyServer(btDevice);
	}

	private void startVexProxyServer(final Intent intent) {
		L.i("Proxy service start for Android Auto VEX channel triggered by app.");

		// The VEX path uses a default config, with no diagnostic heartbeat switches. It does not
		// check isStopped first, so a start in another state is left to startServer, and any
		// ProxyServerStateException is only logged.
		ProxyServerConfig proxyServerConfig = new ProxyServerConfig();

		try {
			proxyServer.startServer(proxyServerConfig, new VexCommunicationChannel(this, intent));
		} catch (ProxyServerStateException e) {
			L.w(e, "Could not start proxy server. Reason: %s", e.getMessage());
		}
	}

	@Nullable
	@Override
	public IBinder onBind(final Intent intent) {
		return proxyServiceBinder;
	}

	@Override
	public void onProxyServerStateChanged(final ProxyServer.State oldState, final ProxyServer.State newState) {
		L.v("Proxy server state changed. Old state: %s, new state: %s", oldState, newState);

		notifyProxyServerState();
	}

	@Override
	public void onProxyServerError(final String errorMessage, final Exception exception) {
	}

	private void startBluetoothProxyServer(final BluetoothDevice btDevice) {
		L.v("Try to start proxy server wich is in state %s", proxyServer.getState());
		// In any state other than stopped, including a start in progress, this call does nothing.
		if (proxyServer.isStopped()) {
			try {
				L.v("Start proxy server.");

				ProxyServerConfig proxyServerConfig = new ProxyServerConfig();

				// Diagnostic switches can turn off heartbeat sending or verification for this
				// start only.
				InternalDiagnosticFacility diagnostics = (InternalDiagnosticFacility) ClientLibrary.getInstance()
						.getDiagnosticFacility();
				if (diagnostics.isDisableProxyHeartbeatSending()) {
					L.w("Sending of proxy heartbeat messages is disabled!");
					proxyServerConfig.setHeartbeatSendingEnabled(false);
				}
				if (diagnostics.isDisableProxyHeartbeatVerification()) {
					L.w("Verification of proxy heartbeat messages is disabled!");
					proxyServerConfig.setHeartbeatVerificationEnabled(false);
				}

				proxyServer.startServer(proxyServerConfig, new BluetoothCommunicationChannel(btDevice));
			} catch (ProxyServerStateException e) {
				L.w(e, "Could not start proxy server. Reason: %s", e.getMessage());
			}
		}
	}

	private void notifyProxyServerState() {
		ProxyServer.State state = proxyServer.getState();

		// Only STARTED and STOPPED produce a broadcast. Intermediate states stay silent.
		switch (state) {
			case STARTED:
				L.d("notify started");
				sendLocalBroadcast(NOTIFICATION_SPP_PROXY_STARTED);
				break;
			case STOPPED:
				L.d("notify stopped");
				sendLocalBroadcast(NOTIFICATION_SPP_PROXY_STOPPED);
				break;
			default:
				L.v("ProxyServer is in between state %s. Do not notify.", state);
				break;
		}
	}

	private void sendLocalBroadcast(final String action) {
		Intent intent = new Intent(action);
		// LocalBroadcastManager delivers only within this app's process, so receivers must
		// register through the same manager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Gives clients bound in the same process a direct reference to the service through
	 * getService.
	 */
	public class LocalProxyServiceBinder extends Binder {

		public ProxyService getService() {
			return ProxyService.this;
		}
	}
}
