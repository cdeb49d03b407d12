/*
 * Listens on UDP port 9908 for QSCD packets, checks each packet's CRC and prints running latency
 * statistics measured against the local clock. The constructor binds the socket, picks an address
 * to report, then loops forever. Each receive waits at most five seconds and fills the shared _pkt
 * buffer. A packet with a good CRC feeds reportLatency and, when mmaOutput is set, writes one row
 * of mma.csv. A bad CRC or any receive IOException, a timeout included, calls resetLatencies.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import kmi.smarts.lib.QSCDPacket;
import kmi.tools.Misc;

// This class listens for a QSCD packet, verifies it, and reports
//	the latency.

public class QSCDHost {
	int qscdPort = 9908;		// QSCD output port
	String _localHost = null;		// Interface to use
	
	long _latencyMin = 0, _latencyMax = 0;
	double _latencyTotal = 0.0;
	int _latencyCount = 0;
	
	boolean mmaOutput = false;	// Write mma.csv with min,max,mean
	
	byte[] _pkt = new byte[QSCDPacket.getPktSize()];
	
	void resetLatencies()
		{
		// Starting the minimum at Long.MAX_VALUE lets the first sample after a reset become the
		// minimum.
		_latencyMin = Long.MAX_VALUE;
		_latencyMax = 0;
		_latencyTotal = 0.0;
		_latencyCount = 0;
		}
	
	void reportLatency(long latency)
		{
		if(latency > _latencyMax)_latencyMax = latency;
		if (latency < _latencyMin) _latencyMin = latency;
		_latencyTotal+=latency;
		++_latencyCount;
		
		// Values are kept in milliseconds and printed in seconds to three places; the count was
		// just incremented, so the mean never divides by zero. Samples of 250 and 350 print Min
		// 0.250, Max 0.350, Mean 0.300.
		System.out.println("Latencies Min: "+Misc.places(_latencyMin/1000.0,3)+", Max: "+Misc.places(_latencyMax/1000.0,3)+
			", Mean: "+Misc.places((_latencyTotal/_latencyCount)/1000.0,3));
		}

  public QSCDHost(String[] args) {
	  
	  DatagramSocket receive_s = null;
	  
	  System.out.println("Creating a receive socket");
	  try{
		  receive_s = new DatagramSocket(qscdPort);
		} catch(IOException e1) {
			System.out.println("e1:"+e1.toString());
			return;
		}

		// Report the interfaces
		try {
			InetAddress[] myAddresses = null;
			myAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < myAddresses.length; ++i) {
				String ia = myAddresses[i].getHostAddress();
				if (ia.indexOf("127.0.0.1") == -1) {
					_localHost = ia;
					break;
				}
			}
			if (_localHost == null) _localHost = myAddresses[0].getHostAddress();
			} catch (Exception e1) {
			System.out.println("e1.1:"+e1.toString());
		}
			
		System.out.println("I am "+_localHost);
		
		resetLatencies();

		// Create the MMA files if required
		BufferedWriter mmaFile = null;
		if(mmaOutput) try {
			mmaFile = new BufferedWriter(new FileWriter("mma.csv"));
		} catch (IOException e) {
			System.err.println("Can't create mma.csv: "+e.toString());
			return;
		}
		
		// Prime the MMA pump
		int recordStart = 0;
		double[] segsMin = new double[10];
		for(int i=0; i<10; i++) segsMin[i] = 0.0;		// Initialize it
		
		while(true) {
			
	  // Read the packets
			try {
				DatagramPacket recPacket = new DatagramPacket(_pkt,_pkt.length);
				System.out.println("Waiting for a packet");
				receive_s.setSoTimeout(5000);
				receive_s.receive(recPacket);
				long arrive = System.currentTimeMillis();			// Mark the arrival time
				System.out.println("Saw packet from: "+recPacket.getAddress().getHostAddress());
				System.out.println("Packet arrival="+arrive);
				
				// Process the packet
				QSCDPacket pkt = new QSCDPacket(_pkt);
				if(pkt.checkCRC()) {
					System.out.println(pkt.toString());
					
					// Process the mma data
					if(mmaOutput) {
						// The midpoint of the window min and max goes into a ten-slot ring at
						// recordStart, and the fourth column is the ring's sum divided by ten.
						// Slots start at zero, so after three packets that column is their sum
						// over ten, not over three.
						double segMin = (pkt.getNSWinMin()+pkt.getNSWinMax())/2.0;
						segsMin[recordStart] = segMin;
						double segsTot = 0.0;
						for(int i=0; i<10; i++) segsTot+=segsMin[i];
						mmaFile.write(Misc.places(pkt.getNSWinMin(),6)+","+Misc.places(pkt.getNSWinMax(),6)+","+Misc.places(segMin,6)+","+
							Misc.places(segsTot/10.0,6)+","+Misc.places(pkt.getNSWinMean(),6));
						mmaFile.newLine();
						if(++recordStart >= 10) recordStart = 0;
						// _latencyCount does not yet include this packet, and a reset sets it to
						// 0, so a flush also follows the first good packet after each reset.
						if((_latencyCount%50) == 0) mmaFile.flush();
					}
					
					// Compute the latency
					long latency = pkt.getTime();
					// Latency in milli-seconds
					latency = latency*1000;				// Get into milliseconds since epoch
					// Packet time is in whole seconds, so a packet stamped 1000 that arrives at
					// 1000250 ms prints 250 ms. The statistics take the absolute value, so a
					// sender clock that is ahead still counts.
					System.out.println("Latency: "+(arrive-latency)+"ms");
					reportLatency(Math.abs(arrive-latency));
				} else { // The CRC is bad
					System.out.println("* CRC is bad: "+Misc.toHex(pkt.calcCRC(),8)+" vs "+Misc.toHex(pkt.getCRC(), 8));
					resetLatencies();
				}
				
			} catch (IOException e1) {
					System.out.println("e2:"+e1.toString());
				  // Presumably a timeout. So reset latencies
					   resetLatencies();
				}
			Misc.sleep(10L);
		}
	}

  public static void main(String[] args) {

    new QSCDHost(args);

  }

}
