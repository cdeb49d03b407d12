package kmi.utilities;

import java.util.Vector;
import javax.swing.JFrame;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame 
{
    //--------------------------------------------------------------------------                
    //                       M E M B E R   D A T A                
    //--------------------------------------------------------------------------

	 public static ConfigFile _cfg = null;

	 //------------------------------------------------------------------------

	 class CommandWorkerThread extends Thread
	 {		
		/**
		 * Index of the unit under test in Q8BTestUnit. Every status and message call is keyed by
		 * it.
		 */
		int _uix;

		//generic units test methods
		    
		//MPOS span
		boolean mposSpanTest()
		{
			boolean State;
			long Got;
			// This value is in seconds and is handed to countdown as the settle time before each
			// reading.
			long Timeout = 30;
			int MposActive = Q8TestFrame.this.resModeChannels(_cfg.getInt("ChannelCount", 6));
			Parameters Param;
			String[] MposNames = {"MASSPOSA1", "MASSPOSA2", "MASSPOSA3",
										 "MASSPOSB1", "MASSPOSB2", "MASSPOSB3"};
			double MposError = 0.12;
			double DevVal = 1.680;
			double ExpZero = 0.0;
			double ExpPlus = 9.0;
			double ExpMinus = -9.0;
			
			int bits = 0x3F;
			try 
			{
				// Set all bits to initial state
				State = this.runLBBCommand("BITINIT");
				if (!State)
					return (false);
				// Disable all outputs to begin with
				State = this.runLBBCommand(
										 "I2CBITS 0 0 0 0");
				if (!State)
					return (false);
				// Seven-channel units test only the first four MPOS channels, and the bit mask
				// narrows to match (0xF instead of 0x3F).
				if (Q8BTestUnit.getNCh(_uix) == 7)
				{
					MposActive = 4;
					bits = 0xF;
				}
				// Check open settings
				State = false;
				// Each check gets up to four attempts and stops at the first one where every
				// active channel passes. Errors are posted only on the third attempt (k == 2), so
				// a unit that recovers does not log noise.
				for (int k = 0; k < 4; ++k)
				{
					if (State)
						break;
					State = true;
					this.countdown("Open MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						// A missing reading comes back as the -500 default. Anything below -100
						// counts as no response, well below the -9.0 to 9.0 range the checks
						// expect.
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Open: no response");
							State = false;
						}
						// The tolerance is MposError either side of the expected value. For the
						// open check, 1.680 ± 0.12 means readings from 1.56 to 1.80 pass.
						if (Math.abs(a - DevVal) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set open");
							State = false;
						}
					}
				}
				
				// Check gnd settings
				State = false;
				for (int k = 0; k < 4; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to gnd
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 32 0");
					if (!State)
						return (false);
					this.countdown("Short MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Gnd: no response");
							State = false;
						}
						if (Math.abs(a - ExpZero) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set GND");
							State = false;
						}
					}
				}

				// Check plus settings
				State = false;
				for (int k = 0; k < 4; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to +
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 120 0");
					if (!State)
						return (false);
					this.countdown("Plus MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Plus: no response");
							State = false;
						}
						if (Math.abs(a - ExpPlus) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set plus");
							State = false;
						}
					}
				}

				// Check minus settings
				State = false;
				for (int k = 0; k < 4; ++k)
				{
					if (State)
						break;
					State = true;
					// Set mposes to -
					State = this.runLBBCommand(
											 "I2CBITS " + bits + " 0 124 0");
					if (!State)
						return (false);
					this.countdown("Minus MPOS", (int)Timeout);
					Param = this.runWSRequest("MASSPOS");
					if (Param == null)
						return (false);
					Got = System.currentTimeMillis();
					for (int i = 0; i < MposActive; ++i)
					{
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " Minus: no response");
							State = false;
						}
						if (Math.abs(a - ExpMinus) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set minus");
							State = false;
						}
					}
					// A failing attempt is printed to the console here on every try, not only on
					// the third.
					if (!State)
						System.out.println(Q8BTestUnit.getSN(_uix) + ": MPOSSPAN FAIL " + (k+1) + " of 4");
				}

				// Return mposes to normal
				State = this.runLBBCommand(
										 "I2CBITS 0 0 0 0");
				if (!State)
					return (false);
				System.out.println("- " + Q8BTestUnit.getSN(_uix) + ": MPOSSPAN OK");
				return (true);
			} 
			finally 
			{
			}
		}

		
		boolean feMemoryTest()
		{
			long DeadLine;
			boolean allFine = true;
			boolean gotOK;
			long currTime;
			Vector v;
			long timeout = 35000;

			currTime = System.currentTimeMillis();
			// The deadline is 30 min = 1,800,000 ms. It is checked only before each pass, so the
			// run can overrun by one full pass. That pass is up to about 100 s + 50 s + 35 s
			// request timeouts plus the 60 s wait.
			DeadLine = currTime + (1000 * 60 * 30); // Half an hour in total
			try 
			{
				Q8BTestUnit.currentTest(_uix,"CPU Clk");

				// Raise FE cpu to max clock
				v = this.runFERequest("FR 54", 10000);
				gotOK = false;
				if (v != null)
				{
					for (int i = 0; i < v.size(); ++i)
					{
						// The first line starting with "[OK" counts as success. A reply that has
						// neither "[OK" nor "[ER" leaves gotOK false and the step fails.
						if (((String) v.get(i)).startsWith("[OK"))
						{
							gotOK = true;
							break;
						}
					}
				} 
				else
				{
					Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response FR");
					return (false);
				}
				if (false == gotOK)
				{
					Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST Cannot set max clock");
					return (false);
				} 

				// Repeat RB, RW and RL memory tests until the deadline
				while (DeadLine > System.currentTimeMillis())
				{
					// Test read memory
					Q8BTestUnit.currentTest(_uix,"RB Mem");
					v = this.runFERequest("RB", 100000);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							// Whichever of "[OK" or "[ER" appears first in the reply decides the
							// result. Lines after it are not examined.
							if (((String) v.get(i)).startsWith("[ER"))
							{
								// Every memtest message carries currTime, the time the test
								// started, not the time of the failure.
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RB: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RB");
						return (false);
					}
					if (!gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RB failed");
						return (false);
					}
					// Test write memory
					Q8BTestUnit.currentTest(_uix,"RW Mem");
					v = this.runFERequest("RW", 50000);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							if (((String) v.get(i)).startsWith("[ER"))
							{
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RW: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					} 
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RW");
						return (false);
					}
					if (false == gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RW failed");
						return (false);
					}
					
					// Test memory with RL request
					Q8BTestUnit.currentTest(_uix,"RL Mem");
					v = this.runFERequest("RL", timeout);
					gotOK = false;
					if (v != null)
					{
						for (int i = 0; i < v.size(); ++i)
						{
							if (((String) v.get(i)).startsWith("[OK"))
							{
								gotOK = true;
								break;
							}
							if (((String) v.get(i)).startsWith("[ER"))
							{
								Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RL: " + ((String) v.get(i)));
								gotOK = false;
								break;
							}
						}
					} 
					else
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST No response RL");
						return (false);
					}
					if (false == gotOK)
					{
						Q8BTestUnit.intermediateMsg(_uix,currTime, "ERROR MEMTEST RL failed");
						return (false);
					}
					Q8BTestUnit.currentTest(_uix,"Wait");
					Misc.sleep(60000);
				}
				Q8BTestUnit.intermediateMsg(_uix,currTime, "INFO MEMTEST test OK");
			} 
			finally 
			{
			}
			// allFine is never cleared, so any failure returns false earlier. Reaching here means
			// every pass succeeded until the deadline.
			return (allFine);
		}

		//mpos shorting
		boolean mposShortingTest()
		{
			boolean State;
			long Got;
			long Timeout = 30;
			Parameters Param;
			String[] MposNames = {"MASSPOSA1", "MASSPOSA2", "MASSPOSA3",
										 "MASSPOSB1", "MASSPOSB2", "MASSPOSB3"};
			double MposError = 1.0;
			double DevVal = 1.680;
			double ExpZero = 0.0;
			double ExpPlus = 9.0;
			double ExpMinus = -9.0;
			int MposActive = Q8TestFrame.this.resModeChannels(_cfg.getInt("ChannelCount", 6));			
			String s;
			
			State = false;
			for (int k = 0; k < 4; ++k)
			{
				if (State)
					break;
				State = true;
				// Exactly one bit is set and it moves left once per channel, so only channel i is
				// driven. For example, i = 2 gives 0x04. The mask restarts at 0x01 on each
				// attempt.
				int bits = 0x01;
				try
				{ 
					// Set up all mpos bits for open by default
					State = this.runLBBCommand(
											 "BITINIT");
					if (!State)
						return (false);
					// Disable all outputs to begin with
					State = this.runLBBCommand(
											 "I2CBITS 0 0 0 0");
					if (!State)
						return (false);
					if (Q8BTestUnit.getNCh(_uix) == 7)
					{
						MposActive = 4;
					}
					for (int i = 0; i < MposActive; ++i)
					{
						// Set gnd
						if (!this.runLBBCommand(
							 "I2CBITS " + bits + " 0 32 0"))
								return (false);
						this.countdown("Short MPOS" + (i + 1), (int)Timeout);
						Param = this.runWSRequest("MASSPOS");
						if (Param == null)
							return (false);
						Got = System.currentTimeMillis();
						s = "";
						double a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " no response");
							// An else-if is used so that a channel with no response is reported
							// only once, not again as off-value.
							State = false;
						} 
						else if (Math.abs(a - ExpZero) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set to zero");
							State = false;
						}
						// Every other active channel must stay within 1.0 of the open value 1.680.
						// A no-response reading of -500 fails this test too and is listed as a
						// short.
						for (int j = 0; j < MposActive; ++j)
						{
							if (j == i)
								continue;
							a = Param.getDouble(MposNames[j], -500);
							if (Math.abs(a - DevVal) < MposError)
								continue;
							if (s.length() > 0)
								s += ",";
							s += (j + 1);
						}
						if (s.length() > 0)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " is shorted with channels " + s);
							State = false;
						}
						// Set +
						if (!this.runLBBCommand(
											 "I2CBITS " + bits + " 0 120 0"))
							return (false);
						this.countdown("Step MPOS" + (i + 1), (int)Timeout);
						Param = this.runWSRequest("MASSPOS");
						if (Param == null)
							return (false);
						Got = System.currentTimeMillis();
						s = "";
						a = Param.getDouble(MposNames[i], -500);
						if (a < -100)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " no response");
							State = false;
						}
						else if (Math.abs(a - ExpPlus) > MposError)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " not set to plus");
							State = false;
						}
						for (int j = 0; j < MposActive; ++j)
						{
							if (j == i)
								continue;
							a = Param.getDouble(MposNames[j], -500);
							if (Math.abs(a - DevVal) < MposError)
								continue;
							if (s.length() > 0)
								s += ",";
							s += (j + 1);
						}
						if (s.length() > 0)
						{
							if (k == 2)
								Q8BTestUnit.intermediateMsg(_uix,Got, "ERROR MPOS" + (i + 1) + " is shorted with channels " + s);
							State = false;
						}
						bits = bits << 1;
					}
					// A failure is printed once per attempt. The next attempt re-runs BITINIT and
					// restarts from channel 1.
					if (!State)
						System.out.println(Q8BTestUnit.getSN(_uix) + ": MPOSSHORT FAIL " + (k+1) + " of 4");
				}
				finally
				{
				}
			}
			// Return mpos to normal
			State = this.runLBBCommand(
									 "I2CBITS 0 0 0 0");
			if (!State)
				return (false);
			System.out.println("- " + Q8BTestUnit.getSN(_uix) + ": MPOSSHORT OK");
			return (true);
		}

		//tcxo
		boolean tcxoBornTest()
		{
			boolean State;
			long Started;
			
			Started = System.currentTimeMillis();
			String sn = Q8BTestUnit.getSN(_uix);
			String ip = Q8BTestUnit.getEth1(_uix);

			/** Create mfgpasswd */
			try 
			{
				// The remote command runs before any WS command. If it throws, the method returns
				// before entering the MFG area.
				SystemCall.run("plink -no-antispoof -ssh root@" + ip + " -pw ROOT_PASSWORD \"echo -n \\\"MFG_PASSWORD\\\" > /opt/mfgpasswd\"", true);
			} 
			catch (Exception ex) 
			{
				System.out.println(sn + ": Cannot create mfgpasswd");
				return (false);
			}

			/** Enter MFG area */
			State = this.runWSCommand("DEBUGMFG");
			if (!State) 
			{
				System.out.println(sn + ": Cannot enter MFG area");
				return (false);
			}
			// Each MFG step is given a 3-second pause before the next command is sent. The final
			// write is followed by no pause.
			this.countdown("MFG area", 3);

			/** Set tcxo offset */
			State = this.runWSCommand("SETDAC");
			if (!State) 
			{
				System.out.println(sn + ": Cannot set TCXO offset");
				return (false);
			}
			this.countdown("TCXO offs", 3);

			/** Set born-on time */
			State = this.runWSCommand("DEBUGCMD:B");
			if (!State)
			{
				System.out.println(sn + ": Cannot set born-on time");
				return (false);
			}
			this.countdown("Set born-on", 3);

			/** Reset counters */
			State = this.runWSCommand("DEBUGCMD:R");
			if (!State)
			{
				System.out.println(sn + ": Cannot reset counters");
				return (false);
			}
			this.countdown("Reset counters", 3);
			
			/** Write MFG */
			State = this.runWSCommand("DEBUGCMD:W");
			if (!State)
			{
				System.out.println(sn + ": Cannot write MFG");
				return (false);
			}
			return (State);
		}		
	}
}
