/*
 * Event whose isConnected flag makes DownloadDialogActivity restart or stop its download.
 */
package com.elnezo.update;

public class NetworkConnEvent {
	public NetworkConnEvent(){
	}
	public boolean isConnected;
}
