/*
 * Runs a thread that listens on one UDP port and passes the second tab-separated field of each
 * datagram to ShareDB, with the port choosing the ShareDB method. run binds the socket once and
 * then loops forever; a bind failure ends the thread at once and a receive failure closes the
 * socket and ends it.
 */
package org.taltalix.systex.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.EsmPrint;
import org.taltalix.systex.util.ShareDB;

/**
 * UdpServerService
 * 
 * <p>
 * Receives tab-separated UDP messages on the given port and stores their
 * payload in ShareDB.
 */
public class UdpServerService extends Thread {
	/**
	 * The port is both the bound UDP port and the key that picks the ShareDB method.
	 */
	int port;
	/**
	 * Each instance creates its own ShareDB.
	 */
	ShareDB db = new ShareDB();

	public UdpServerService(int pPort) {
		this.port = pPort;
	}

	@Override
	public void run() {

		// buffSize
		final int SIZE = 4096;

		// receive data array
		byte[] buffer = new byte[SIZE];

		DatagramSocket socket;
		try {
			socket = new DatagramSocket(this.port);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}

		while (true) {

			// The buffer is reused for each datagram; bytes beyond 4096 are cut off, and only
			// getLength bytes are decoded.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			// receive data
			try {
				socket.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
				socket.close();
				return;
			}

			// Bytes are decoded with the platform default charset.
			String data = new String(buffer, 0, packet.getLength());
			String[] msgList = data.split("\t");
			// Only exactly two fields are handled: "a\tb" passes, while "a\tb\tc", text without a
			// tab, or "a\t" (trailing empty field dropped by split) is ignored.
			if (msgList.length == 2) {
				if (CheckValue.debugMode()) EsmPrint.print(0, "raw data: " + msgList[1]);
				try {
					switch (this.port) {
					case 22288:
						db.addDataListForNDAL(msgList[1]);
						break;
					case 22289:
						db.addDataListForNDAL2(msgList[1]);
						break;
					default:
						EsmPrint.print(0, "UDP PORT Error");
						break;
					}
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
