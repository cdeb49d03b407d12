/*
 * Checks once whether addr accepts a connection on Q8TestFrame.DATASERVERPORT, closing it at once
 * and raising the shared Q8TestFrame._discoveryConnected flag on success; any exception is
 * swallowed.
 */
package kmi.utilities;

import kmi.tools.SimpleSocket;

//*** Q8TestFrameDiscoveryOneShotTask *************************************
//**
//**	Q8 Test (socket-based version)
//**
//******************************************************************************
class Q8TestFrameDiscoveryOneShotTask implements Runnable {
	String addr;
	private final Q8TestFrame.DiscoveryWorker worker;

	Q8TestFrameDiscoveryOneShotTask(Q8TestFrame.DiscoveryWorker worker, String addr) {
		this.worker = worker;
		this.addr = addr;
	}

	public void run() {
		SimpleSocket s = new SimpleSocket(addr, Q8TestFrame.DATASERVERPORT);
		try {
			s.connect();
			s.disconnect();
			s = null;
			Q8TestFrame._discoveryConnected = true;
		} catch (Exception e) {}
		// s is still set only after a failure, so a connection left open by a throw during
		// disconnect is closed here.
		if (s != null) {
			if (s.isConnected()) {
				s.disconnect();
				s = null;
			}
		}
	} // run
}
