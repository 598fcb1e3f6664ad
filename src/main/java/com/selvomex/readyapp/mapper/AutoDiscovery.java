package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.util.NetworkUtils;

import app.util.AppLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class AutoDiscovery {

	private static final String TAG = "AutoDiscovery";

	/**
	 * Performs a ServerAutoDiscovery broadcast and listens to replies
	 *
	 * @param destPort         The port to use for broadcast
	 * @param repliesTimeoutMs The number of milliseconds to wait for replies before timing out
	 * @param filterString     If a reply with the same string is received, we assume it's the correct reply and return
	 * @return List holding the address of the first server whose reply matched the filter string
	 */
	public static List<String> discover(int destPort, int repliesTimeoutMs, String filterString) {

		List<String> discoveredServers = new ArrayList<>();

		DatagramSocket udpSocket;
		try {
			// Bound to the same port it broadcasts to, so the socket also receives its own
			// broadcast, which the local-IP check below skips.
			udpSocket = new DatagramSocket(destPort);
			// The timeout applies to each receive call, so every non-matching reply restarts the
			// wait.
			udpSocket.setSoTimeout(repliesTimeoutMs);

			byte[] recvBuf = new byte[1024];

			try {

				AppLog.logInfo(TAG, "Sending broadcast. Local port: " + udpSocket.getLocalPort() + ", Server port: " + destPort + ", Filter string: " + filterString);

				// The filter string itself is sent. A server counts only if it replies with
				// exactly that string.
				DatagramPacket packet = new DatagramPacket(filterString.getBytes("UTF-8"), filterString.getBytes("UTF-8").length, NetworkUtils.getBroadcastAddress(App.getInstance()), destPort);
				udpSocket.send(packet);

				String localIp = NetworkUtils.getIpAddressString();

				AppLog.logInfo(TAG, "Listening for broadcast reply. Local port: " + udpSocket.getLocalPort() + ", Local IP address: " + localIp);

				// The loop ends only on a matching reply or a receive timeout, so the list holds
				// at most one address.
				while(true) {
					packet = new DatagramPacket(recvBuf, recvBuf.length);
					udpSocket.receive(packet);

					if(packet.getAddress() == null) {
						AppLog.logInfo(TAG, "Received packet with address == null, ignoring...");
						continue;
					}

					if(packet.getAddress().getHostAddress().equals(localIp)) {
						AppLog.logInfo(TAG, "Received our own broadcast, ignoring...");
						continue;
					}

					String senderAddr = packet.getAddress().getHostAddress();
					// Only the received length is decoded. Replies longer than the 1024 byte
					// buffer are cut off.
					String serverMessage = new String(packet.getData(), 0, packet.getLength());

					AppLog.logInfo(TAG, "Received server response. Address: " + senderAddr + ", Response: " + serverMessage);

					if(serverMessage.equals(filterString)) {
						discoveredServers.add(senderAddr);
						break;
					}

				}

			} catch(SocketTimeoutException e) {
				AppLog.logInfo(TAG, "Disovery request receive timed out");
			} finally {
				udpSocket.close();
			}

		} catch(IOException e1) {
			// On a bind or send failure, an empty list is returned instead of an exception.
			AppLog.logError(TAG, "Could not send discovery request", e1);
		}

		return discoveredServers;

	}

}
