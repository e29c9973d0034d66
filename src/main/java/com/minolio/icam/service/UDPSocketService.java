/*
 * Listens for UDP datagrams on port 50101 and hands each one's text to a RecvListener. The
 * constructor binds the socket. startRecvDataThread runs a loop that blocks in recvPacket and then
 * sleeps 500 ms. ondestroy stops the loop and closes the socket. One 128-byte buffer and one
 * packet are reused for every read.
 */
package com.minolio.icam.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPSocketService {


	/**
	 * A datagram longer than 128 bytes is cut to this size when received.
	 */
	private byte buffer[] = new byte[128];

	private DatagramSocket mServerSocket;
	private DatagramPacket mReceivePacket;


	private RecvThread recvThread;
	private RecvListener listener;


	public UDPSocketService(RecvListener listener,Context context) {
		this.listener = listener;
		System.out.println("-------------初始化UDP-------------");
		mReceivePacket = new DatagramPacket(buffer, buffer.length);
		try {
			// If binding fails, the field stays null. The loop then keeps polling without
			// receiving anything.
			mServerSocket = new DatagramSocket(50101);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		

	}

	/**
	 * Any previous thread is told to stop, but it leaves only after its current blocking receive
	 * returns.
	 */
	public void startRecvDataThread(){
		if(recvThread != null){
			recvThread.stopTask();
		}
		recvThread = new RecvThread();
		recvThread.start();
	}
	
	//收取udp包
	public void recvPacket(){
		try {
			// A local copy, since ondestroy may set the field to null while this thread reads it.
			DatagramSocket socket = mServerSocket;
			if(socket!=null){			
				socket.receive(mReceivePacket);
				// getLength gives the bytes actually received. They are decoded with the default
				// charset and trimmed of surrounding whitespace.
				String data = new String(buffer, 0, mReceivePacket.getLength()).trim();
				System.out.println("data=="+data);
				if(listener!=null){
					listener.recvData(data);
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	//停止接收线程并关闭socket
	public void ondestroy(){
		System.out.println("结束接收数据");
		if (recvThread != null) {
			recvThread.stopTask();
		}


			try {
				// Closing the socket makes a receive blocked on another thread throw a
				// SocketException, which recvPacket catches. This lets the stopped loop reach its
				// flag check.
				mServerSocket.close();
				mServerSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

	

	}
	


	public interface RecvListener{
		/**
		 * The argument is the trimmed text of one received datagram.
		 */
		public void recvData(String ip);
	}
	
	
	private class RecvThread extends Thread{
		/**
		 * volatile so that stopTask, called from another thread, is seen by the loop.
		 */
		private volatile boolean isRunning = true;
		public void run() {
			System.out.println("----------开启接受数据--------------");
			while (isRunning) {	
				Log.e("RecvThread", "-----------内网不断接收数据-----------");
				
				try {
					recvPacket();
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public void stopTask() {
			isRunning = false;
		}
	}

	
}
