/*
 * Mutable settings bean for a client connection: a remote host, a regular and an unsecure port
 * number, a Bluetooth switch with its own nested proxy settings, and a content compression flag.
 * No setter validates or cross-checks its value, and unset fields keep Java defaults (null host,
 * zero ports, false flags, null proxy settings). ClientLibrary creates one instance per library
 * and hands out that same object.
 */
package de.tellero.viwi.mib3.library.api;

public class ClientConfiguration {

	private String remoteHost;
	private int remotePort;
	private int unsecureRemotePort;
	
	/**
	 * Stays null until set, and nothing ties it to useBluetooth, so code that reads it when
	 * useBluetooth is true must still handle null.
	 */
	private BluetoothProxyConfiguration bluetoothProxyConfiguration;
	private boolean useBluetooth;

	private boolean contentCompressionEnabled;
	
	public static class BluetoothProxyConfiguration {

		/**
		 * Defaults to 0, and the setter accepts any int, including zero or negative values.
		 */
		private int maxDataChunkSize;
		private boolean useUnsecureSpp;
		
		public int getMaxDataChunkSize() {
			return maxDataChunkSize;
		}

		public void setMaxDataChunkSize(int maxDataChunkSize) {
			this.maxDataChunkSize = maxDataChunkSize;
		}


		public boolean isUseUnsecureSpp() {
			return useUnsecureSpp;
		}

		public void setUseUnsecureSpp(boolean useUnsecureSpp) {
			this.useUnsecureSpp = useUnsecureSpp;
		}
		
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public int getUnsecureRemotePort() {
		return unsecureRemotePort;
	}

	public void setUnsecureRemotePort(int unsecureRemotePort) {
		this.unsecureRemotePort = unsecureRemotePort;
	}

	public BluetoothProxyConfiguration getBluetoothProxyConfiguration() {
		return bluetoothProxyConfiguration;
	}

	/**
	 * Keeps the passed reference, so later changes to that object show through this configuration.
	 */
	public void setBluetoothProxyConfiguration(
			BluetoothProxyConfiguration bluetoothProxyConfiguration) {
		this.bluetoothProxyConfiguration = bluetoothProxyConfiguration;
	}
	
	public boolean isUseBluetooth() {
		return useBluetooth;
	}

	public void setUseBluetooth(boolean useBluetooth) {
		this.useBluetooth = useBluetooth;
	}

	public boolean isContentCompressionEnabled() {
		return contentCompressionEnabled;
	}

	public void setContentCompressionEnabled(boolean contentCompressionEnabled) {
		this.contentCompressionEnabled = contentCompressionEnabled;
	}
	
}
