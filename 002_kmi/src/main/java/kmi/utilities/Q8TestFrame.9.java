package kmi.utilities;
import javax.swing.JFrame;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame {
	public static ConfigFile _cfg = null;

	class CommandWorkerThread extends Thread {
		int _uix;
		void countdown(String msg, int secs) {
			// Turn on USB power if not turned on in a while
			if (System.currentTimeMillis() > _lastUSBCommand + 120 * 60 * 1000) {
				_lastUSBCommand = System.currentTimeMillis();
				statusMsg("Commanding USB power on");
				for (int ix = 0; ix < Q8BTestUnit.count(); ix++) {
					try {
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(ix) + " -pw PASSWORD \"usbpwr on\"", true);
						SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(ix) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
						statusMsg("Running");
					}
					catch (Exception e) { 
						System.out.println("Could not turn on USB power on UIX "+ix);
					}
				}
			}

			// Each step sleeps 2 s, so odd times round up: secs=1 waits 2 s and secs=15 waits 16
			// s. With secs <= 0 there is no wait, only the clear below.
			for (int ix = secs; ix > 0; ix -= 2) {
				Q8BTestUnit.currentTest(_uix, (msg + ": " + ix + "s"));
				Misc.sleep(2000);
			}
			Q8BTestUnit.currentTest(_uix, "");
		}

		boolean adcShortingTest() {
			int j;
			final double lsbHigh = 20.0/8388608.0;
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			// The unit's own 7-channel report overrides the configured count. Channel 7 is driven
			// through the 240 pattern, not the first-argument 0.
			if (Q8BTestUnit.getNCh(_uix) == 7) nCh = 7;
			
			// Set point for high range
			long edgeA;
			long edgeB;
			if (!runLBBCommand("BITINIT")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			// Each channel gets its own bit (1 << j) stepped up then down. Each step takes 2 s, so
			// 6 channels take about 24 s plus 2 s of settling between the two edges.
			for (j=0, edgeA=System.currentTimeMillis(); j<nCh; j++) {
				if (j < 6) {
					if (!runLBBCommand("I2CBITS 0 "+(1 << j)+" 24 0")) return(false);
				} else {
					if (!runLBBCommand("I2CBITS 240 "+(1 << j)+" 24 0")) return(false);
				}
				countdown("Step up",1);
				if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
				countdown("Step down",1);
			}
			countdown("Settling",2);
			edgeB = System.currentTimeMillis();
										
			Q8BTestUnit.intermediateMsg(_uix, edgeB, "ADCSEDGES "+edgeA+" "+edgeB);
		
			return(true);
		}
		
		boolean caldacTest(double lsb, double zeroNoLoad, double zeroLoaded) {
			final int tPropagation = 10;		// Propagation delay
			final int tCalStart = 90;				// CalStart
			final int tGetValue = 15;			// GetValue       		
			final int tCalStop = 15;			// CalStop
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			
			long calARPEdge = 0;
			long calAFPEdge = 0;
			long calAMRPEdge = 0;
			long calAMFPEdge = 0;
			long calBRPEdge = 0;
			long calBFPEdge = 0;
			long calBMRPEdge = 0;
			long calBMFPEdge = 0;
		
			// Ensure high range; a failure is reported but the test goes on
			long edgeA = System.currentTimeMillis();
			// Unlike cmrrTest, a range failure here is only reported and the sequence continues.
			if (!setRange("High1", true)) {
				Q8BTestUnit.intermediateMsg(_uix, edgeA, "ERROR CALDAC: Cannot set high range");
			}

			final double lsbHigh = 20.0/8388608.0;
			
			// Set point for high range
			if (!runLBBCommand("BITINIT")) return(false);

			if (!runLBBCommand("I2CBITS 0 1 1 0")) return(false);
		
			// ---- SENSCAL A ---------------------------------------------------------------
			calARPEdge = System.currentTimeMillis();
			if (!runWSCommand("SENSCAL_STEP_A,600,0,0,0,0")) return(false);
			// Each polarity holds about 90 + 10 + 16 + 10 + 16 = 142 s before STOPCAL, because the
			// odd 15 s steps round up to 16 s.
			countdown("Waiting Cal Start",tCalStart);
			countdown("Settling",tPropagation);
			countdown("Get Plus, no load",tGetValue);
			// 129 is the no-load pattern 1 with bit 128 added, which applies the load. The B half
			// uses 130, which is 2 + 128, the same way.
			if (!runLBBCommand("I2CBITS 0 1 129 0")) return(false);
			countdown("Settling",tPropagation);
			countdown("Get Plus, loaded",tGetValue);
			calAFPEdge = System.currentTimeMillis();
			if (!runWSCommand("STOPCAL")) return(false);
			if (!runLBBCommand("I2CBITS 0 1 1 0")) return(false);
			countdown("Wait Cal stop",tCalStop);
			calAMRPEdge = System.currentTimeMillis();
			if (!runWSCommand("SENSCAL_STEP_A,600,1,0,0,0")) return(false);
			countdown("Waiting Cal Start",tCalStart);
			countdown("Settling",tPropagation);
			countdown("Get Minus, no load",tGetValue);
			if (!runLBBCommand("I2CBITS 0 1 129 0")) return(false);
			countdown("Settling",tPropagation);
			countdown("Get Minus, loaded",tGetValue);
			calAMFPEdge = System.currentTimeMillis();
			if (!runWSCommand("STOPCAL")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			countdown("Wait Cal stop",tCalStop);

			// ---- SENSCAL B ---------------------------------------------------------------
			if (nCh == 6) {
				if (!runLBBCommand("I2CBITS 0 8 2 0")) return(false);
				calBRPEdge = System.currentTimeMillis();
				if (!runWSCommand("SENSCAL_STEP_B,600,0,0,0,0")) return(false);
				countdown("Waiting Cal Start",tCalStart);
				countdown("Settling",tPropagation);
				countdown("Get Plus, no load",tGetValue);
				if (!runLBBCommand("I2CBITS 0 8 130 0")) return(false);
				countdown("Settling",tPropagation);
				countdown("Get Plus, loaded",tGetValue);
				calBFPEdge = System.currentTimeMillis();
				if (!runWSCommand("STOPCAL")) return(false);
				if (!runLBBCommand("I2CBITS 0 8 2 0")) return(false);
				countdown("Wait Cal stop",tCalStop);
				calBMRPEdge = System.currentTimeMillis();
				if (!runWSCommand("SENSCAL_STEP_B,600,1,0,0,0")) return(false);
				countdown("Waiting Cal Start",tCalStart);
				countdown("Settling",tPropagation);
				countdown("Get Minus, no load",tGetValue);
				if (!runLBBCommand("I2CBITS 0 8 130 0")) return(false);
				countdown("Settling",tPropagation);
				countdown("Get Minus, loaded",tGetValue);
				calBMFPEdge = System.currentTimeMillis();
				if (!runWSCommand("STOPCAL")) return(false);
			}

			// Leave all relays off
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACAPEDGES "+calARPEdge+" "+calAFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACAMEDGES "+calAMRPEdge+" "+calAMFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACBPEDGES "+calBRPEdge+" "+calBFPEdge);
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CALDACBMEDGES "+calBMRPEdge+" "+calBMFPEdge);
					
			return(true);
		}
		
		boolean cmrrTest(String tSettleS, 
						 String minChallS, String minClblS, 
						 String minC7alS, String minC7blS 
		) {
			int i;
			
			final int tPropagation = 10;		// Propagation delay
			// This parsed time plus 2 s is the hold per level when the levels are not read
			// locally.
			final int tGetValue = Misc.atoi(tSettleS);				
			double minC1a = Misc.atod(minChallS);
			double minC1b = Misc.atod(minClblS);
			double minC7a = Misc.atod(minC7alS);
			double minC7b = Misc.atod(minC7blS);
			boolean cmrrPassedHigh = true;
			boolean cmrrPassedLow = true;

			boolean fastLevelChecks = _cfg.getBoolean("FastLevelChecks", false);
			
			int nCh = resModeChannels(_cfg.getInt("ChannelCount", 6));
			// The array sizes follow nCh, so channel indices 6 and above exist only for 7-channel
			// units.
			if (Q8BTestUnit.getNCh(_uix) == 7) nCh = 7;

			double[] hrncrp = new double[nCh];
			double[] hrcrp = new double[nCh];
			double[] hrncrn = new double[nCh];
			double[] hrcrn = new double[nCh];

			double[] lrncrp = new double[nCh];
			double[] lrcrp = new double[nCh];
			double[] lrncrn = new double[nCh];
			double[] lrcrn = new double[nCh];

			Parameters p;
			
			long edgeA;
			long edgeB;
			long edgeC;
			long edgeD;
			
			// Ensure high range
			long edgeX;
			edgeX = System.currentTimeMillis();
			if (!setRange("High1", true)) {
				Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR: Cannot set high range");
				return(false);
			}

			final double lsbHigh = 20.0/8388608.0;
			final double lsbLow = 2.5/8388608.0;
			
			// Set point for high range
			if (!runLBBCommand("BITINIT")) return(false);
			if (nCh != 7) {
				// 24 and 28 are the high-range patterns, and 16 and 20 the low-range ones. Each
				// pair differs only in bit 4.
				if (!runLBBCommand("I2CBITS 0 63 24 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 24 0")) return(false);

			}
			countdown("Settling",tPropagation);
			edgeA = System.currentTimeMillis();
			if (fastLevelChecks) {
				// Each local read waits up to 40000 ms. A null reply or any missing ChannelN key
				// aborts the whole test with false.
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrncrp[i] = p.getDouble("Channel"+(i+1),0);			
					hrncrp[i] = hrncrp[i]*lsbToUse;
				}
				// The socket is cleared after every local read, before the next relay command is
				// sent.
				clearSocket();
			} else {
				countdown("Get HRNC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeB = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrcrp[i] = p.getDouble("Channel"+(i+1),0);			
					hrcrp[i] = hrcrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);

								
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 28 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 28 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeC = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrncrn[i] = p.getDouble("Channel"+(i+1),0);			
					hrncrn[i] = hrncrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRNC-",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeD = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbHigh;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					hrcrn[i] = p.getDouble("Channel"+(i+1),0);			
					hrcrn[i] = hrcrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get HRC-",tGetValue+2);
			}
				
			// The high-range edges are always reported. The low-range edges are reported only when
			// the levels are not evaluated here.
			Q8BTestUnit.intermediateMsg(_uix, edgeA, "CMRRHREDGES "+edgeA+" "+edgeB+" "+edgeC+" "+edgeD);

			// End of high range test

			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);
			
			
			// Ensure low range
			if (!setRange("Low8", true)) {
				// The error timestamp is edgeX, the start of the test, not the low-range start.
				Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR: Cannot set low range");
				return(false);
			}

			// Set point for low range
			if (!runLBBCommand("BITINIT")) return(false);
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 16 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 16 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeA = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrncrp[i] = p.getDouble("Channel"+(i+1),0);			
					lrncrp[i] = lrncrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRNC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeB = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrcrp[i] = p.getDouble("Channel"+(i+1),0);			
					lrcrp[i] = lrcrp[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRC+",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 0")) return(false);

								
			if (nCh != 7) {
				if (!runLBBCommand("I2CBITS 0 63 20 0")) return(false);
			} else {
				if (!runLBBCommand("I2CBITS 240 63 20 0")) return(false);
			}
			countdown("Settling",tPropagation);
			edgeC = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrncrn[i] = p.getDouble("Channel"+(i+1),0);			
					lrncrn[i] = lrncrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRNC-",tGetValue+2);
			}
			if (!runLBBCommand("BITSOUT 5 0 1")) return(false);
			countdown("Settling",tPropagation);
			edgeD = System.currentTimeMillis();
			if (fastLevelChecks) {
				p = runWSRequest("GETAVG30", 40000);
				if (p == null) return(false);
				for (i=0; i<nCh; i++) {
					double lsbToUse;
					if (i < 6) lsbToUse = lsbLow;
					else lsbToUse = Q8BTestUnit.getCh7BitWeight(_uix)*8388608.0/1000000.0/8388608.0;
					if (p.getValue("Channel"+(i+1)) == null) return(false);
					lrcrn[i] = p.getDouble("Channel"+(i+1),0);			
					lrcrn[i] = lrcrn[i]*lsbToUse;
				}
				clearSocket();
			} else {
				countdown("Get LRC-",tGetValue+2);
			}
			
			
			if (!runLBBCommand("BITINIT")) return(false);
			if (!runLBBCommand("I2CBITS 0 0 0 0")) return(false);
			if (!fastLevelChecks) {
					Q8BTestUnit.intermediateMsg(_uix, edgeA, "CMRRLREDGES "+edgeA+" "+edgeB+" "+edgeC+" "+edgeD);
			} else {
				// Do the test selections locally
				double lsb = 20.0/8388608.0;
				double minCalc = minC1a;
				double minCblc = minC1b;
				for (i=0; i<nCh; i++) {
					// Channel 7 switches to its own limits. They are reset before the low-range
					// loop, because that loop starts again at channel 1.
					if (i == 6) {minCalc = minC7a; minCblc = minC7b;}
					double hri = Math.abs((hrncrp[i])-(hrncrn[i]));
					// 2.302585093 is ln 10, so this is 20*log10(|C+ − C−| / |NC+ − NC−|) in dB,
					// and the sign is then dropped. A ratio of 0.001 gives −60, reported as 60. If
					// the NC difference is zero the result is Infinity and passes. If both
					// differences are zero it is NaN, which compares false, so the channel is
					// logged as INFO and passes.
					double val = 20.0*Math.log((Math.abs(hrcrp[i]-hrcrn[i]))/(hri))/2.302585093;
					if (val < 0.0) val = -val;
					// The high range is judged against the "a" limits and the low range against
					// the "b" limits.
					if (val < minCalc) {
						cmrrPassedHigh = false;
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR HR C"+(i+1)+": "+val+" (vs "+minCalc+")");
					} else {
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR HR C"+(i+1)+": "+val+" (vs "+minCalc+")");
					}
				}
				lsb = 2.5/8388608.0;
				minCalc = minC1a;
				minCblc = minC1b;
				for (i=0; i<nCh; i++) {
					if (i == 6) {minCalc = minC7a; minCblc = minC7b;}
					double lri = Math.abs((lrncrp[i])-(lrncrn[i]));
					double val = 20.0*Math.log(Math.abs(lrcrp[i]-lrcrn[i])/lri)/2.302585093;
					if (val < 0.0) val = -val;
					if (val < minCblc) {
						cmrrPassedLow = false;
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "ERROR CMRR LR C"+(i+1)+": "+val+" (vs "+minCblc+")");
					} else {
						Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR LR C"+(i+1)+": "+val+" (vs "+minCblc+")");
					}
				}
				if (cmrrPassedHigh && cmrrPassedLow) {
					Q8BTestUnit.intermediateMsg(_uix, edgeX, "INFO CMRR test OK");
				}
			}
			// True only means the sequence completed. A failed CMRR appears only as ERROR
			// messages.
			return(true);		
		}

		boolean feStartTest() {
			Parameters p = runWSRequest("GETFEBOOTS");
			if (p != null) {
				// A missing FEBoots key reads as −1 and makes the test fail.
				int feBootCount = p.getInt("FEBoots", -1);
				if (feBootCount >= 0) {
					statusMsg("FE boot count: "+feBootCount);
					System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE boot count "+feBootCount);
					// The count is stored on the unit only when the reply is valid.
					Q8BTestUnit.getUnit(_uix)._feBootCount = feBootCount;
					return true;
				}
			}
			return false;
		}
	}
}
