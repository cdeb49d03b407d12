package kmi.utilities;
import javax.swing.JFrame;
import kmi.tools.Parameters;

public class Q8TestFrame extends JFrame {
	
	/**
	 * These limits are static and shared by every instance. sensorPwrTest checks them against the
	 * rail, V3P3P and REF2P048 readings.
	 */
	static double railUpperLimit = 12.6;
	static double railLowerLimit = 11.4;
	static double v3p3pUpperLimit = 3.35;
	static double v3p3pLowerLimit = 3.25;
	static double rep2p048UpperLimit = 2.05;
	static double ref2p048LowerLimit = 2.046;
		
	static class CommandWorkerThread extends Thread {
		
		/**
		 * Passed as the unit argument to every Q8BTestUnit call.
		 */
		int _uix = 0;
		
		/**
		 * Steps through ten sensor-control channels, checking the unloaded, loaded and cleared
		 * feedback of each. A failed command or a null reply returns false at once. Otherwise
		 * every channel is checked and the result is true only if all checks passed.
		 */
		boolean sensorCtrlTest() {
			
			int setWaitSecs = 5;
			int loadWaitSecs = 4;
			
			double off_vLowerLimit = 4.2;
			double off_vUpperLimit = 5.2;
			
			double on_vLowerLimit = 1.9;
			double on_vUpperLimit = 2.5;
			
			long onTimeoutInMillis = 40 * 1000;
			
			
			boolean is_ok = true;
			
			
			// Passed with every intermediate message of this test.
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			

			for(int i=0;i<10;i++) {
				
				// Make sure everything is off then
				// measure the FB values unloaded
				
				if( runLBBCommand("I2CBITS 0 192 0 255") == false ) {
					return false;
				}
				
				long thisstart = System.currentTimeMillis();
				
				
				int devAStart = 0;
				int devAEnd= 5;
				String cmd = "SENSCTRL_A";
				
				// Passes 0 to 4 drive SENSCTRL_A and passes 5 to 9 drive SENSCTRL_B, and i%5 picks
				// the channel within the group. For example, i=7 sends "SENSCTRL_B,2,20".
				if( i/5 == 0) {
					devAStart = 0;
					devAEnd = 5;
					cmd = "SENSCTRL_A";
				}
				else {
					devAStart = 5;
					devAEnd = 10;
					cmd = "SENSCTRL_B";
				}
				
				if(runWSCommand(cmd+","+(i%5)+","+"20") == false) {
					return false;
				}
				
				countdown("SCB set",setWaitSecs);
				
				for(int j=devAStart;j<devAEnd;j++) {
					
					String fbCmd = "ADCVAL 0";
					String fbParam = "SENAB.A.PR";
					
					// Channels 0 to 4 use ADC channels 0 to 4 with SENAB.A.PR. Channels 5 to 9 use
					// ADC channels 8 to 12 with SENAB.B.PR. For example, j=7 sends "ADCVAL 10" and
					// reads SENAB.B.PR2.
					if(j/5 == 0) {
						fbCmd = "ADCVAL "+j;
						fbParam = "SENAB.A.PR";
					}
					else {
						fbCmd= "ADCVAL "+(j-5+8);
						fbParam = "SENAB.B.PR";
					}
					
					Parameters r1 = null;
					
					r1 = runLBBRequest(fbCmd);
					
					if( r1==null ) {
						return false;
					}
					
					// A missing key yields 500.0, which lies outside every limit here. It is
					// reported as out of range when i==j, as a short otherwise, and it never
					// counts as cleared in the polling loop.
					double devALoadVal=r1.getDouble(fbParam+(j%5), 500.0);
					
					// Only the channel picked by i should read 4.2 to 5.2 V unloaded. The other
					// four channels in the same group must stay within 1 V of zero. Channels in
					// the other group are not read this pass.
					if(i==j) {													
						
						if( 
								(devALoadVal < off_vLowerLimit) 		
								|| (devALoadVal > off_vUpperLimit)
						) {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" out of range ("+devALoadVal+"V)");
							System.out.println("* ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" out of range ("+devALoadVal+"V)");
							is_ok = false;
						}
						else {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Unloaded SC bit "+(j+1)+" ("+devALoadVal+"V)");
						}
					}
					else {
						if(  Math.abs(devALoadVal-0.0) > 1.0) {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" shorted with "+(i+1));
							System.out.println("* ERROR SENSORCTRL: Unloaded SC bit "+(j+1)+" shorted with "+(i+1));
							is_ok = false;
						}
						else {
							Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Unloaded SC bit "+(j+1)+" short val "+(i+1));
						}
					}
				}
				
				
				boolean loadCmdSent = false;
					
				// Each case sends its own load command; the flag keeps the
				// fall-through cases from sending another one
				switch(i) {
				case 0:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 128 0 255") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 1:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 64 0 255") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 2:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 254") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 3:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 253") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 4:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 251") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 5:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 247") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 6:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 239") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 7:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 223") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 8:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 191") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				case 9:
					if(loadCmdSent == false) {
						if( runLBBCommand("I2CBITS 0 192 0 127") == false ) {
							return false;
						}
						loadCmdSent = true;
					}
				}
				
				countdown("Sensor Load set",loadWaitSecs);
				
				String fbCmd = "ADCVAL 0";
				String fbParam = "SENAB.A.PR";
				
				if(i/5 == 0) {
					fbCmd = "ADCVAL "+i;
					fbParam = "SENAB.A.PR";
				}
				else {
					fbCmd= "ADCVAL "+(i-5+8);
					fbParam = "SENAB.B.PR";
				}
				
				Parameters r2 = runLBBRequest(fbCmd);
				
				if( r2==null ) {
					return false;
				}
				
				double devALoadVal=r2.getDouble(fbParam+(i%5), 500.0);
				
				if( 
						(devALoadVal < on_vLowerLimit) 		
						|| (devALoadVal > on_vUpperLimit)
				) {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: Loaded SC bit "+(i+1)+" out of range ("+devALoadVal+"V)");
					System.out.println("* ERROR SENSORCTRL: Loaded SC bit "+(i+1)+" out of range ("+devALoadVal+"V)");
					is_ok = false;
				}
				else {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: Loaded SC bit "+(i+1)+" ("+devALoadVal+"V)");
				}
				
				
									
				// Turn the loads off again and wait for the bit to clear
				
				if( runLBBCommand("I2CBITS 0 192 0 255") == false ) {
					return false;
				}
				
				boolean unloaded = false;
				// The 40 s limit counts from thisstart, so the 5 s set wait, the 4 s load wait and
				// the request time are already used up. That leaves at most about 31 s of polling
				// at 2 s steps. If the limit has already passed, the loop never runs and the bit
				// is reported as not cleared, showing the loaded reading.
				while(System.currentTimeMillis() < thisstart+onTimeoutInMillis) {
					Parameters r3 = runLBBRequest(fbCmd);
					if(r3==null) {
						return false;
					}
					devALoadVal=r3.getDouble(fbParam+(i%5), 500.0);
					
					// Clearing needs a reading below 0.5 V, which is tighter than the 1 V used in
					// the short check.
					if( Math.abs(devALoadVal-0.0) < 0.5) {
						unloaded = true;
						break;
					}
					countdown("Bit clear wait",2);
				}
				
				if(!unloaded) {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORCTRL: SC bit "+(i+1)+" did not clear ("+devALoadVal+"V)");
					System.out.println("* ERROR SENSORCTRL: SC bit "+(i+1)+" did not clear ("+devALoadVal+"V)");
					is_ok = false;
				}
				else {
					Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORCTRL: SC bit "+(i+1)+" clear ("+devALoadVal+"V)");
				}
			}
		
			// All I2C bits are zeroed only after all ten passes. Any early return false skips this
			// and leaves the last outputs in place.
			if(runLBBCommand("I2CBITS 0 0 0 0") == false) {
				return false;
			}
			
			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": SENSORCTRL OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": SENSORCTRL FAIL");				
			}

			return is_ok;
		}
		
		boolean sensorPwrTest() {
			
			int waitSecs = 5;
			
			boolean is_ok = true;
			
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			
			// TURN ON SENSOR POWERS			
			if(runWSCommand("SENSPWR_ON") == false) {
				return false;
			}
			
			countdown("Sensor Pwr A&B",waitSecs);

			Parameters r1 = runLBBRequest("BITSIN");
			if( r1==null ) {
				return false;
			}
			String imAon = r1.getValue("P1");
			if( imAon==null ) {
				return false;
			}
			
			// P1 is read as a bit string, with index 6 for A and index 5 for B. A value shorter
			// than seven characters throws StringIndexOutOfBoundsException.
			if(imAon.charAt(6) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not on for AB");
				System.out.println("* SENSORPWR: AON is not on for AB");
				is_ok = false;
			}
			
			if(imAon.charAt(5) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not on for AB");
				System.out.println("* SENSORPWR: BON is not on for AB");
				is_ok = false;
			}

			
			if(runWSCommand("SENSPWR_AOFF_BON") == false) {
				return false;
			}
			
			countdown("Sensor Pwr B",waitSecs);
			
			Parameters r2 = runLBBRequest("BITSIN");
			if( r2==null ) {
				return false;
			}
			String imB = r2.getValue("P1");
			if( imB==null ) {
				return false;
			}
		
			if(imB.charAt(6) != '0') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not off for B");
				System.out.println("* SENSORPWR: AON is not off for B");
				is_ok = false;
			}
			
			if(imB.charAt(5) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not on for B");
				System.out.println("* SENSORPWR: BON is not on for B");
				is_ok = false;
			}
			
			
			if(runWSCommand("SENSPWR_AON_BOFF") == false) {
				return false;
			}
			
			countdown("Sensor Pwr A",waitSecs);
			
			Parameters r3 = runLBBRequest("BITSIN");
			if( r3==null ) {
				return false;
			}
			String imA = r3.getValue("P1");
			if( imA==null ) {
				return false;
			}
		
			if(imA.charAt(6) != '1') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: AON is not on for A");
				System.out.println("* SENSORPWR: AON is not on for A");
				is_ok = false;
			}
			
			if(imA.charAt(5) != '0') {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: BON is not off for A");
				System.out.println("* SENSORPWR: BON is not off for A");
				is_ok = false;
			}
			
			
			// The rails and references are read with both sensor powers on.
			if(runWSCommand("SENSPWR_ON") == false) {
				return false;
			}
			
			Parameters r4 = runLBBRequest("BITSIN");
			if( r4==null ) {
				return false;
			}
			
			Parameters r5 = runLBBRequest("ADCVAL 5");
			if( r5==null ) {
				return false;
			}
			
			double prs = r5.getDouble("+RAIL", 500.0);
			
			if(  (prs < railLowerLimit) || (prs > railUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: +RAIL out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: +RAIL out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: +RAIL ("+prs+"V)");
			}

			Parameters r6 = runLBBRequest("ADCVAL 6");
			if( r6==null ) {
				return false;
			}
			
			prs = r6.getDouble("-RAIL", 500.0);
			
			// -RAIL is negative, so the limits are mirrored. It passes from -12.6 to -11.4 V, so
			// -12.0 passes and -11.0 fails.
			if(  (prs > -railLowerLimit) || (prs < -railUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: -RAIL out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: -RAIL out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: -RAIL ("+prs+"V)");
			}

			Parameters r7 = runLBBRequest("ADCVAL 7");
			if( r7==null ) {
				return false;
			}
			
			prs = r7.getDouble("V3P3P", 500.0);
			
			if(  (prs < v3p3pLowerLimit) || (prs > v3p3pUpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: V3P3P out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: V3P3P out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: V3P3P ("+prs+"V)");
			}

			Parameters r8 = runLBBRequest("ADCVAL 13");
			if( r8==null ) {
				return false;
			}
			
			prs = r8.getDouble("REF2P048", 500.0);
			
			// REF2P048 passes from 2.046 to 2.05 V.
			if(  (prs < ref2p048LowerLimit) || (prs > rep2p048UpperLimit)) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR SENSORPWR: REF2P048 out of range ("+prs+"V)");
				System.out.println("* SENSORPWR: REF2P048 out of range ("+prs+"V)");
				is_ok= false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO SENSORPWR: REF2P048 ("+prs+"V)");
			}
	
			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": SENSORPWR OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": SENSORPWR FAIL");				
			}

			return is_ok;
		}
	
		/**
		 * Each of the four waits is 30 s, so a full pass takes at least 120 s.
		 */
		boolean isoPwrTest() {
			
			int waitSecs = 30;
			int errMargin = 10;
			
			boolean is_ok = true;
			
			long starttime = System.currentTimeMillis();
					
			if(runLBBCommand("BITINIT") == false) {
				return false;
			}
			
			// The first reading follows only BITINIT, so the ISO input is expected off before
			// feedback is turned on.
			countdown("ISO input off",waitSecs);
			
			Parameters r1 = runWSRequest("ISOINPUT");
			if( r1==null ) {
				return false;
			}
			// ISOINPUT is taken as a percentage. With errMargin 10, off passes for 0 to 10 and on
			// passes for 90 to 110. The default of 500 fails both checks.
			int iso = r1.getInt("ISOINPUT", 500);
			if( Math.abs(iso-0) > errMargin ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: ISO input not OFF ("+iso+"%)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: ISO input OFF ("+iso+"%)");
			}

			Parameters r2 = runLBBRequest("ADCVAL 15");
			if( r2==null ) {
				return false;
			}
			double prs = r2.getDouble("X.COM", 500.0);
			if( Math.abs(prs-0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.COM input not near zero ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.COM input near zero ("+prs+"V)");
			}

			// now turn on feedback to see that the ISO power returns
			if(runLBBCommand("BITSOUT 5 1 1") == false) {
				return false;
			}

			countdown("ISO input on",waitSecs);
			
			Parameters r3 = runWSRequest("ISOINPUT");
			if( r3==null ) {
				return false;
			}
			iso = r3.getInt("ISOINPUT", 500);
			if( Math.abs(iso-100) > errMargin ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: ISO input not ON ("+iso+"%)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: ISO input ON ("+iso+"%)");
			}
			
			Parameters r4 = runLBBRequest("ADCVAL 15");
			if( r4==null ) {
				return false;
			}

			prs = r4.getDouble("X.COM", 500.0);
			// After feedback is on, X.COM must read 3.0 to 5.0 V.
			if( Math.abs(prs-4.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.COM input not near 4V ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.COM input near 4V ("+prs+"V)");
			}

			if(runWSCommand("ISOOUTPUT_OFF") == false) {
				return false;
			}
			
			countdown("ISO output off",waitSecs);

			Parameters r5 = runLBBRequest("ADCVAL 14");
			if( r5==null ) {
				return false;
			}

			prs = r5.getDouble("X.IO-", 500.0);
			if( Math.abs(prs-0.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.IO input not near zero ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFO ISOPWR: X.IO input near zero ("+prs+"V)");
			}

			if(runWSCommand("ISOOUTPUT_ON") == false) {
				return false;
			}	
			
			countdown("ISO output on",waitSecs);
			
			Parameters r6 = runLBBRequest("ADCVAL 14");
			if( r6==null ) {
				return false;
			}

			prs = r6.getDouble("X.IO-", 500.0);
			if( Math.abs(prs-4.0) > 1.0 ) {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"ERROR ISOPWR: X.IO input not near 4V ("+prs+"V)");
				is_ok = false;
			}
			else {
				Q8BTestUnit.intermediateMsg(_uix, starttime,"INFFO ISOPWR: X.IO input near 4V ("+prs+"V)");
			}
			
			// The test ends with the ISO output off and the bits reinitialised. Any early return
			// false skips both steps.
			if(runWSCommand("ISOOUTPUT_OFF") == false) {
				return false;
			}

			if(runLBBCommand("BITINIT") == false) {
				return false;
			}

			if(is_ok) {
				System.out.println("- "+Q8BTestUnit.getSN(_uix)+": ISOPWR OK");				
			}
			else {
				System.out.println("* "+Q8BTestUnit.getSN(_uix)+": ISOPWR FAIL");				
			}

			return is_ok;
		}

	}
		
}
