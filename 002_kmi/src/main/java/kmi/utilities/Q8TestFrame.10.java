package kmi.utilities;

import java.io.File;
import java.io.IOException;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class Q8TestFrame extends JFrame
{
	public static ConfigFile _cfg	= null;

	class CommandWorkerThread extends Thread
	{
		int _uix;

		boolean feVerifyTest()
		{
			long start = System.currentTimeMillis();
			Parameters p;
			p = runWSRequest("GETFEBOOTS");
			int fenb;
			if(  (p != null) && ( (fenb=p.getInt("FEBoots", -1)) >= 0))
			{
				statusMsg("FE boot count: "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
				// Counts within 3 of the stored count pass. A mismatch is logged, but the method
				// still returns true. False only means there was no reply or no non-negative
				// FEBoots value.
				if(Math.abs(fenb - Q8BTestUnit.getUnit(_uix)._feBootCount) < 4)
				{
					System.out.println("- "+Q8BTestUnit.getSN(_uix)+": FE boot count VERIFIED");
				}
				else
				{
					System.out.println("* "+Q8BTestUnit.getSN(_uix)+": FE boot count FAIL "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
					Q8BTestUnit.intermediateMsg(_uix, start, "ERROR FEVERIFY "+fenb+" vs "+Q8BTestUnit.getUnit(_uix)._feBootCount);
				}
				return true;
			}
			else
			{
				return false;
			}
		}

		void clearSocket()
		{
			;
		}
		
		// limits are given in percent
		boolean adcHigh1SpanTest( String spanLimit, String zeroLimit, String spanLimit7, String zeroLimit7)
		{
			int readWaitMs   = 20;
			int afterMinusMs = 40;
			int afterZeroMs  = 10;
			double wsfsr = 20.0;
			double adcfsr = 8388608.0;
			// One ADC count in the same units as the span: 20.0 / 8388608 (2^23), about 2.384e-6
			// per count.
			double bitw = wsfsr/adcfsr*1;
			int ch7bits = 240;

			int retv = 1;
			
			int	ci;

			String sn = Q8BTestUnit.currentLBB(_uix).getText();
			String dbfolder = _cfg.getValue("DBDir", "C:\\Temp\\");
			// Makes sure the folder ends in a separator before "LBB_<sn>.cfg" is appended.
			if(!dbfolder.endsWith(File.separator))
				dbfolder += File.separator;
			String dbfn = dbfolder+"LBB_"+sn+ ".cfg";
			ConfigFile dbcfg = new ConfigFile(dbfn);
			try{
				dbcfg.read();
			}
			catch(IOException ioe)
			{
				GUI.info("Could not open LBB entry(hst)");
				return false;
			}
			double hi1span= dbcfg.getDouble("HighRangeRef", 19.504762);
			double lo1span= dbcfg.getDouble("LowRangeRef", 2.048) * 8.0;
			boolean fastlc = _cfg.getBoolean("FastLevelChecks", false);

			// A unit reporting 7 channels overrides the configured channel mode.
			int chnls = resModeChannels(_cfg.getInt("ChannelCount", 6));
			if(Q8BTestUnit.getNCh(_uix) == 7)
			{
				chnls = 7;
			}
			
			long ctm;

			double [] plusjump	= new double[chnls];
			double [] minusjump	= new double[chnls];
			double [] zerochange= new double[chnls];
			// Limits are given in percent and converted to fractions; "0.5" becomes 0.005.
			double spanmult		= Misc.atod(spanLimit)/100.0;
			double zeromult		= Misc.atod(zeroLimit)/100.0;
			double spanmult7	= Misc.atod(spanLimit7)/100.0;
			double zeromult7	= Misc.atod(zeroLimit7)/100.0;

			long starttm = System.currentTimeMillis();

			if(!setRange("High1", true))
			{
				Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Cannot set high range");
				return false;
			}
			
			if( ! runLBBCommand("BITINIT"))
				return false;

			// set zero at start
			if( ! runLBBCommandQuick("I2CBITS 0 0 0 0"))
				return false;
			ctm = System.currentTimeMillis();
			countdown("Settling", afterZeroMs);
			
			// jump up
			String cs = chnls == 7  ?  "I2CBITS "+ch7bits+" 63 24 0"  :  "I2CBITS 0 63 24 0";
			if( ! runLBBCommandQuick(cs))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( ( p == null))
				{
					return false;
				}

				// The step up must reach 90% of hi1span; the default 19.504762 needs at least
				// 17.554.
				double lim1 = hi1span *0.9;
				for( ci=0; ci < chnls; ci++)
				{
					// For channel 7, adcfsr cancels out, so the weight is getCh7BitWeight / 1e6; a
					// weight of 2.0 gives 2e-6 per count.
					double bw = (ci<6)  ?  bitw  : (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					// A channel missing from the reply aborts the whole test.
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					plusjump[ci] = p.getDouble("Channel"+(ci+1), 0.0)*bw;
					
					if( plusjump[ci] < lim1)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not step up ("+plusjump[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" step up ("+plusjump[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Plus", readWaitMs);
			}
			
			// jump down
			cs = chnls == 7  ?  "I2CBITS "+ch7bits+" 63 28 0"  :  "I2CBITS 0 63 28 0";
			if( ! runLBBCommandQuick(cs))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( p == null)
				{
					return false;
				}
				double lim2 = -(hi1span *0.9);
				
				for( ci=0; ci < chnls; ci++)
				{
					double bw = (ci<6)  ?  bitw  :  (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					minusjump[ci] = p.getDouble("Channel"+(ci+1), 0.0) *bw;
					
					if( minusjump[ci] > lim2)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not step down ("+minusjump[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" step down ("+minusjump[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Minus", readWaitMs);
			}
				
			// return to zero
			if( ! runLBBCommandQuick("I2CBITS 0 0 0 0"))
				return false;
			countdown("Settling", afterZeroMs);
			if(fastlc)
			{
				Parameters p;
				p = runWSRequest("GETAVG30", 40000L);
				if( p == null)
				{
					return false;
				}
				// Return to zero must lie within ±10% of hi1span, about ±1.950 by default.
				double lim3 = hi1span *0.1;
			
				for( ci=0; ci < chnls; ci++)
				{
					double bw = (ci<6)  ?  bitw  :  (Q8BTestUnit.getCh7BitWeight(_uix) * adcfsr/1000000.0/adcfsr);
					if( p.getValue("Channel"+(ci+1)) == null)
					{
						return false;
					}
					zerochange[ci] = p.getDouble("Channel"+(ci+1), 0.0) *bw;
				
					if( Math.abs(zerochange[ci]) > lim3)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: C"+(ci+1)+
							" did not return to zero ("+zerochange[ci]+")");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: C"+(ci+1)+
							" return to zero ("+zerochange[ci]+")");
					}
				}
				clearSocket();
			}
			else
			{
				countdown("Get Zero", readWaitMs);
			}

			long stoptm = System.currentTimeMillis();
			// Without fast level checks, the arrays stay at zero. Only the time window from ctm
			// (after the first zero) to now is reported, for evaluation elsewhere.
			if(!fastlc)
			{
				Q8BTestUnit.intermediateMsg(_uix, stoptm, "ADCHSEDGES "+ctm+" "+stoptm);
				return true;
			}


			double mm;
			for( ci=0; ci < chnls; ci++)
			{
				mm= (ci<6) ? spanmult : spanmult7;

				// Relative span error against hi1span. With a limit of "0.5" (mm = 0.005) and
				// hi1span 19.504762, a plus step of 19.40 gives 0.00537 and fails.
				if( Math.abs(hi1span - plusjump[ci])/hi1span > mm)
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Plus step for Ch"+(ci+1)+
							" ("+Misc.places(Math.abs(hi1span - plusjump[ci])/hi1span*100.0, 4)+"%)");
						retv = 0;
					}
					else
					{
						Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Plus step for Ch"+(ci+1)+
							" ("+Misc.places(Math.abs(hi1span - plusjump[ci])/hi1span*100.0, 4)+"%)");
					}
		
				// The minus step should be close to -hi1span, so the sum is the error.
				if( Math.abs(hi1span + minusjump[ci])/hi1span > mm)
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Minus step for Ch"+(ci+1)+
						" ("+Misc.places(Math.abs(hi1span + minusjump[ci])/hi1span*100.0, 4)+"%)");
					retv = 0;
				}
				else
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Minus step for Ch"+(ci+1)+
						" ("+Misc.places(Math.abs(hi1span + minusjump[ci])/hi1span*100.0, 4)+"%)");
				}
		
				mm= (ci<6) ? zeromult : zeromult7;
				if( Math.abs(zerochange[ci])/hi1span > mm)
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "ERROR HIGH1SPAN: Zero for Ch"+(ci+1)+" ("+
						Misc.places(Math.abs(zerochange[ci])/hi1span*100.0,4)+"%)");
					retv = 0;
				}
				else
				{
					Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO HIGH1SPAN: Zero for Ch"+(ci+1)+" ("+
						Misc.places(Math.abs(zerochange[ci])/hi1span*100.0,4)+"%)");
				}
		
			} //-- for plus negative and zero change
			
			if(retv == 1)
			{
				Q8BTestUnit.intermediateMsg(_uix, starttm, "INFO Highspan1 test OK");
			}

			// Returns true even when retv is 0. False means only that a command, request or file
			// read did not complete; limit failures appear only as ERROR messages.
			return true;
		}
	}
}
