/*
 * A Robolectric test of UDPSocketService's receive thread. It sends one padded datagram over
 * loopback to port 50101 and expects the RecvListener to get its text with the surrounding
 * whitespace trimmed.
 */
package com.minolio.icam.service;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UDPSocketServiceTest {

	@Test
	public void aDatagramOnPort50101ReachesTheListenerTrimmed() throws Exception {
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		UDPSocketService service = new UDPSocketService(new UDPSocketService.RecvListener() {
			@Override
			public void recvData(String data) {
				received.add(data);
			}
		}, RuntimeEnvironment.getApplication());
		service.startRecvDataThread();
		DatagramSocket socket = new DatagramSocket();
		byte[] data = "  192.168.1.20 \n".getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 50101));
		socket.close();
		// The 5-second poll makes the test fail with null instead of hanging if the datagram never
		// arrives.
		assertEquals("192.168.1.20", received.poll(5, TimeUnit.SECONDS));
		service.ondestroy();
	}
}
