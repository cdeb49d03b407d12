package kmi.utilities;

import java.io.File;
import java.io.IOException;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class Q8TestFrame extends JFrame {

    /**
     * Shared configuration that both span tests read without a null check. It must be assigned
     * before a worker runs.
     */
    public static ConfigFile _cfg = null;

    class CommandWorkerThread extends Thread {
        /**
         * Zero-based unit index, since unitNum is _uix + 1. Unit lookups and messages are keyed by
         * it.
         */
        int _uix;

    	boolean adcLow8SpanTest(String plusErrVal, String zeroErrVal, String plusErrVal7, String zeroErrVal7) {
    		int measureWaitSec = 20;
    		int longWaitSec = 40;
    		int settleWaitSec = 10;
    		double rangeVoltage = 2.5;
    		// 8388608 is 2^23, so a raw count of 8388608 maps to exactly rangeVoltage. Each count
    		// is 2.5 / 8388608 ≈ 2.98e-7 here.
    		double target8588607 = rangeVoltage / 8388608 * 1.0;
    		int unitNum = _uix + 1;
    		boolean okFlag = true;
    		String serverNum = Q8BTestUnit.currentLBB(_uix).getText();
    		String temp = _cfg.getValue("DBDir", "C:\\Temp\\");
    		// This makes sure a separator sits between the directory and "LBB_<serverNum>.cfg"
    		// when DBDir lacks a trailing one.
    		if( !temp.endsWith(File.separator) ) {
    			temp += File.separator;
    		}
    		String fileName = temp + "LBB_" + serverNum + ".cfg";
    		double systemWeight;
    		ConfigFile cfgLbb = new ConfigFile(fileName);

    		// Without this unit's LBB entry there is no reference value, so the test stops before
    		// touching the hardware.
    		try {
    			cfgLbb.read();
    		} catch(IOException ex) {
    			GUI.info("Could not open LBB entry(hst)");
    			return false;
    		}
    		cfgLbb.getDouble("HighRangeRef", 19.504762);
    		systemWeight = cfgLbb.getDouble("LowRangeRef", 2.048);
    		double scaledRef = systemWeight * 8;
    		// Quick checks are off unless FastLevelChecks is set.
    		boolean quickTest = _cfg.getBoolean("FastLevelChecks", false);
    		int numOfChannels = resModeChannels(_cfg.getInt("ChannelCount", 6));
    		// A unit reporting 7 channels overrides the configured channel count. Index 6 then
    		// takes the channel 7 weight and tolerances.
    		if( Q8BTestUnit.getNCh(_uix) == 7 ) {
    			numOfChannels = 7;
    		}

    		double[] firstTry = new double[numOfChannels];
    		double[] secondTry = new double[numOfChannels];
    		double[] thirdTry = new double[numOfChannels];

    		// Tolerances arrive as percent strings and are turned into fractions here. Channels 1
    		// to 6 share the nominal pair, and channel 7 uses its own pair.
    		double plusErrNom = Misc.atod(plusErrVal) / 100;
    		double zeroErrNom = Misc.atod(zeroErrVal) / 100;
    		double plusErrCH7 = Misc.atod(plusErrVal7) / 100;
    		double zeroErrCH7 = Misc.atod(zeroErrVal7) / 100;

    		long startT = System.currentTimeMillis();

    		// The range is set first because every later step and the reference are tied to it.
    		if(!setRange("Low8", true)) {
    			Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Cannot set low range");
    			return false;
    		}

    		// The order of steps is BITINIT, clear the bits, plus input, minus input, then clear
    		// again. Each change gets settleWaitSec before it is read.
    		String command = "BITINIT";
    		if(!runLBBCommand(command))
    			return false;

    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		// The timestamp is taken after all bits are cleared. The reported window therefore
    		// starts at the first settling wait.
    		long lsVoltT = System.currentTimeMillis();

    		countdown("Settling", settleWaitSec);

    		// Get value of + input
    		command = "I2CBITS 0 63 16 0";
    		// The 7-channel form changes only the first value to 240. The rest matches the
    		// 6-channel command.
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 16 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// The quick path reads averaged values straight away. The other path only waits
    		// measureWaitSec for each level.
    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// This is a coarse step check before the criteria pass. With the default 2.048, a
	    		// channel must read at least 1.8432.
	    		double levelTest = systemWeight * 0.9;		// 90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			// Indices 0 to 5 share the fixed range weight, and only index 6 uses the
	    			// per-unit channel 7 weight.
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				// fullRange times 8388608 and divided back out leaves bitWeight equal to
	    				// getCh7BitWeight / 1000000. For example, a weight of 0.3 gives 3e-7 per
	    				// count.
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			// A channel missing from the reply ends the test with false. A present but
	    			// unparsable value falls back to 0.0 and is then judged by the level check.
	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			firstTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( firstTry[i] < levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not step up (" + firstTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1) + " step up (" + firstTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Plus", measureWaitSec);

    		// Get value of - input
    		command = "I2CBITS 0 63 20 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 20 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// A channel must read at or below -90% of the reference, which is -1.8432 with the
	    		// default 2.048.
	    		double levelTest = -(systemWeight * 0.9);		// -90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			secondTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( secondTry[i] > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not step down (" + secondTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1)  + " step down (" + secondTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Minus", measureWaitSec);

    		// Clear all I2C bits
    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// Get values
    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		// The magnitude must stay within 10% of the reference, which is 0.2048 with the
	    		// default 2.048.
	    		double levelTest = systemWeight * 0.1;				// 10%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608);
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			thirdTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( Math.abs(thirdTry[i]) > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: C" + (i+1) + " did not return to zero (" + thirdTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: C" + (i+1) + " return to zero (" + thirdTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Zero", measureWaitSec);

    		long lsVoltT2 = System.currentTimeMillis();

    		// Without quick checks nothing is measured here. Only the start and end times of the
    		// whole step sequence are reported.
    		if( !quickTest ) {
    			// Report the start and end times of the level steps
    			command = "ADCLSEDGES " + lsVoltT + " " + lsVoltT2;
				Q8BTestUnit.intermediateMsg(_uix, lsVoltT2, command);
			} else {
	    		// Check criteria
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double plusErr;
	    			double zeroErr;
	    			if( i < 6 ) {
	    				plusErr = plusErrNom;
	    				zeroErr = zeroErrNom;
	    			}
	    			else {
	    				plusErr = plusErrCH7;
	    				zeroErr = zeroErrCH7;
	    			}

	    			// This is a relative error compared against a fraction. An input of "0.5"
	    			// becomes 0.005, so 2.040 against 2.048 (≈0.39%) passes.
	    			if( Math.abs(systemWeight - firstTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			// secondTry is expected near -systemWeight, so adding the two gives the
	    			// deviation. For example, with -2.040 against 2.048 the result is 0.008 /
	    			// 2.048 ≈ 0.39%.
	    			if( Math.abs(systemWeight + secondTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(thirdTry[i])/systemWeight > zeroErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR LOW8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO LOW8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    			}

	    		}	// END-for

	    		if(okFlag)
	    			Q8BTestUnit.intermediateMsg(_uix, startT, "INFO Lowspan8 test OK");
    		}	// END-if


    		// Failed level or criteria checks only clear okFlag and post messages. The return
    		// value is false only when the config read, the range change, an LBB command, a WS
    		// request or a channel value fails.
    		return true;
    	}

    	boolean adcHigh8SpanTest(String plusErrVal, String zeroErrVal, String plusErrVal7, String zeroErrVal7) {
    		int measureWaitSec = 20;
    		int longWaitSec = 40;
    		int settleWaitSec = 10;
    		double rangeVoltage = 20;
    		// With 20 as the range, each count is 20 / 8388608 ≈ 2.38e-6.
    		double target8588607 = rangeVoltage / 8388608 * 1.0;
    		int unitNum = _uix + 1;
    		boolean okFlag = true;
    		String serverNum = Q8BTestUnit.currentLBB(_uix).getText();
    		String temp = _cfg.getValue("DBDir", "C:\\Temp\\");
    		if( !temp.endsWith(File.separator) ) {
    			temp += File.separator;
    		}
    		String fileName = temp + "LBB_" + serverNum + ".cfg";
    		double systemWeight;
    		ConfigFile cfgLbb = new ConfigFile(fileName);

    		try {
    			cfgLbb.read();
    		} catch(IOException ex) {
    			GUI.info("Could not open LBB entry(hst)");
    			return false;
    		}
    		cfgLbb.getDouble("HighRangeRef", 19.504762);
    		// The high range reference is the low range reference times 8, not HighRangeRef. With
    		// the default 2.048 that gives 16.384, so the step limits become 14.7456 (90%) and
    		// 1.6384 (10%).
    		systemWeight = cfgLbb.getDouble("LowRangeRef", 2.048) * 8;
    		boolean quickTest = _cfg.getBoolean("FastLevelChecks", false);
    		int numOfChannels = resModeChannels(_cfg.getInt("ChannelCount", 6));
    		if( Q8BTestUnit.getNCh(_uix) == 7 ) {
    			numOfChannels = 7;
    		}

    		double[] firstTry = new double[numOfChannels];
    		double[] secondTry = new double[numOfChannels];
    		double[] thirdTry = new double[numOfChannels];

    		double plusErrNom = Misc.atod(plusErrVal) / 100;
    		double zeroErrNom = Misc.atod(zeroErrVal) / 100;
    		double plusErrCH7 = Misc.atod(plusErrVal7) / 100;
    		double zeroErrCH7 = Misc.atod(zeroErrVal7) / 100;

    		long startT = System.currentTimeMillis();

    		// The high range must be set before the bit sequence because bitWeight and
    		// systemWeight assume it.
    		if(!setRange("High8", true)) {
    			Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Cannot set high range");
    			return false;
    		}

    		String command = "BITINIT";
    		if(!runLBBCommand(command))
    			return false;

    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		long lsVoltT = System.currentTimeMillis();

    		countdown("Settling", settleWaitSec);

    		// Get value of + input
    		command = "I2CBITS 0 63 16 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 16 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = systemWeight * 0.9;		// 90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				// On the high range the channel 7 weight is also scaled by 8, which
	    				// matches the factor of 8 on systemWeight. The low range test does not
	    				// apply this factor.
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			firstTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( firstTry[i] < levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not step up (" + firstTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1) + " step up (" + firstTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Plus", measureWaitSec);

    		// Get value of - input
    		command = "I2CBITS 0 63 20 0";
    		if(numOfChannels == 7)
    			command = "I2CBITS 240 63 20 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = -(systemWeight * 0.9);		// -90%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			secondTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( secondTry[i] > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not step down (" + secondTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1)  + " step down (" + secondTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Minus", measureWaitSec);

    		// Clear all I2C bits
    		command = "I2CBITS 0 0 0 0";
    		if(!runLBBCommandQuick(command))
    			return false;

    		countdown("Settling", settleWaitSec);

    		// Get values
    		if(quickTest) {
	    		Parameters params = (Parameters)runWSRequest("GETAVG30", 40000L);
	    		if(params == null)
	    			return false;

	    		double levelTest = systemWeight * 0.1;				// 10%
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double fullRange;
	    			double bitWeight;
	    			if( i < 6 ) {
	    				fullRange = rangeVoltage;
	    				bitWeight = target8588607;
	    			}
	    			else {
	    				fullRange = Q8BTestUnit.getCh7BitWeight(_uix) * (8388608) / 1000000;
	    				bitWeight =  fullRange / (8388608) * 8;
	    			}

	    			if(params.getValue("Channel" + (i+1)) == null) {
	    				return false;
	    			}
	    			thirdTry[i] = params.getDouble("Channel" + (i+1), 0.0)*bitWeight;
	    			if( Math.abs(thirdTry[i]) > levelTest ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: C" + (i+1) + " did not return to zero (" + thirdTry[i] + ")");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: C" + (i+1) + " return to zero (" + thirdTry[i] + ")");
	    			}

	    		}	// END - for() Each channel
	    		clearSocket();
    		} else
    			countdown("Get Zero", measureWaitSec);

    		long lsVoltT2 = System.currentTimeMillis();

    		if( !quickTest ) {
    			// Report the start and end times of the level steps
    			command = "ADCHSEDGES " + lsVoltT + " " + lsVoltT2;
				Q8BTestUnit.intermediateMsg(_uix, lsVoltT2, command);
			} else {
	    		// Check criteria
	    		for(int i=0; i<numOfChannels; ++i ) {
	    			double plusErr;
	    			double zeroErr;
	    			if( i < 6 ) {
	    				plusErr = plusErrNom;
	    				zeroErr = zeroErrNom;
	    			}
	    			else {
	    				plusErr = plusErrCH7;
	    				zeroErr = zeroErrCH7;
	    			}

	    			if( Math.abs(systemWeight - firstTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Plus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight - firstTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(systemWeight + secondTry[i])/systemWeight > plusErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Minus step for Ch" + (i+1) + " (" + Misc.places(Math.abs(systemWeight + secondTry[i])/systemWeight*100,4) + "%)");
	    			}

	    			if( Math.abs(thirdTry[i])/systemWeight > zeroErr ) {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "ERROR HIGH8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    				okFlag = false;
	    			}
	    			else {
	    				Q8BTestUnit.intermediateMsg(_uix, startT, "INFO HIGH8SPAN: Zero for Ch" + (i+1) + " (" + Misc.places(Math.abs(thirdTry[i])/systemWeight*100,4) + "%)");
	    			}

	    		}	// END-for

	    		if(okFlag)
	    			Q8BTestUnit.intermediateMsg(_uix, startT, "INFO Highspan8 test OK");
    		}	// END-if


    		// As in the low range test, failed checks only clear okFlag and post messages. False
    		// is returned only on a setup, command or data failure.
    		return true;
    	}

    }	// END - class CommandWorkerThread extends Thread


}
