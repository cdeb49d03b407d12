package kmi.utilities;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.tools.Misc;

public class PebbleTestFrame extends JFrame {

	// Top-level window (JFrame)
    //------------------------------------------------------------
    
    class CommandWorkerThread extends Thread {
    	/**
    	 * Passed first to every request, report and raw-data call.
    	 */
    	int _uix;

    	/**
    	 * Drives the MPOS inputs open, short, plus and minus in turn and checks every reported
    	 * line against that step's level. Open uses toler, short uses zero, and plus and minus
    	 * share span. For example, span "0.5" passes plus readings from 8.5 to 9.5.
    	 */
    	boolean mposSpanTest (String toler, String zero, String span) {
    		int sec = 15;
    		int num_mpos = 3;
    		final double open_decidac = 1.073;
    		final double short_decidac = 0.000;
    		final double plus_decidac = 9.000;
    		final double minus_decidac = -9.000;
    		final double mpos_toler = Misc.atod(toler);
    		final double mpos_zero_toler = Misc.atod(zero);
    		final double mpos_span_toler = Misc.atod(span);
    		
    		long lStartTime = System.currentTimeMillis ();	
    		
    		// Every sequence starts from BITINIT, and if it fails nothing is driven.
    		if (!runLBBCommand("BITINIT")) return false;

    		// Open POS inputs
    		if (!runLBBCommand("I2CBITS 0 0 0 0")) return false;
    		
    		// Input bits driven for the short, plus and minus steps
    		int mpos_bitval = 0x38;
    		boolean open_ok = true;
    		
    		countdown("Open MPOS",sec);
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		
    		Vector htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		int cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				// A line must hold exactly the name and one value. Any other line is skipped
    				// and not counted, which then trips the count check below.
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

    				// Raw data is recorded before the limit check, so out-of-limit values are
    				// still logged.
    				accumRawData ("MPOSSPAN_OPEN_"+mtestbk,_uix,""+mval);
    				cntinp++;
    				
    				if (Math.abs(mval - open_decidac) > mpos_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Open "+mtestbk+" error: "+mvalbk+" (limit "+mpos_toler+")"+"" ));
    					open_ok = false;
    				}
    			}	
    		}
    		// Each step must see exactly num_mpos readings, so a missing or extra MPOS line fails
    		// the step.
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS_OPEN Invalid");
        		open_ok = false;
    		}
    		
    		// Apply BOTTOM
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 32 0");
			countdown("Short MPOS",sec);

    		// Measure BOTTOM
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

    				accumRawData ("MPOSSPAN_SHORT_"+mtestbk,_uix,""+mval);
    				
    				cntinp++;					
    				if (Math.abs(mval - short_decidac) > mpos_zero_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Short "+mtestbk+" error: "+mvalbk+" (limit "+mpos_zero_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
			if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS_ZERO Invalid");
        		open_ok = false;
    		}
    		
    		// Apply TOP
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 120 0");
 			countdown("Plus MPOS",sec);
    		
    		// Measure TOP
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);

        			accumRawData ("MPOSSPAN_PLUS_"+mtestbk,_uix,""+mval);
       				cntinp++;					

    				if (Math.abs(mval - plus_decidac) > mpos_span_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Plus "+mtestbk+" error: "+mvalbk+" (limit "+mpos_span_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS+ Invalid");
        		open_ok = false;
    		}
    		
    		// Apply negative level
    		runLBBCommand("I2CBITS "+mpos_bitval+" 0 124 0");
    		countdown("Minus MPOS",sec);
    		
    		// Measure negative level
    		PebbleBTestUnit.currentTest(_uix,new String("MPOS Checking levels"));
    		htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    		if (htout == null) return false;  // should be treated as test end
    		cntinp = 0;  // nmbr of MPOS guys seen	
    		for (int i=0;i<htout.size();++i){
    			String temp = (String)htout.get(i), mtitl, mtestbk, mvalbk;
    			int imtytl = temp.indexOf("MPOS");
    			if (imtytl >= 0){
    				mtitl  = temp.substring(imtytl);
    				StringTokenizer mtstk = new StringTokenizer (mtitl);
    				if (mtstk.countTokens()!= 2) continue;
    				mtestbk = mtstk.nextToken();
    				mvalbk = mtstk.nextToken();
    				double mval =  Misc.atod(mvalbk);
    				accumRawData ("MPOSSPAN_MINUS_"+mtestbk,_uix,""+mval);
    				cntinp++;					

    				if (Math.abs(mval - minus_decidac) > mpos_span_toler) {
    					PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    							new String ("ERROR MPOS.Minus "+mtestbk+" error: "+mvalbk+" (limit "+mpos_span_toler+")"+"" ));
    					open_ok = false;
    				}
    			}
    		}
    		if (cntinp != num_mpos) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					"ERROR MPOS- Invalid");
        		open_ok = false;
    		}
    		
    		// Reset guys
    		if (!runLBBCommand("I2CBITS 0 0 0 0"))  return false;
    		
    		countdown("Reset MPOS",sec);
    		if (open_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO MPOS Span test OK"));
			// Returns true even when a level check failed, since those failures are reported only
			// through the ERROR messages. False means a required command failed or a pblmpos
			// request returned null.
			return true;
    	}

    	
    	/**
    	 * Drives one MPOS input at a time at the plus level and checks that only that line rises.
    	 * A neighbour above the threshold is reported as shorted to it. Returns true unless a
    	 * command fails or a request returns null.
    	 */
    	boolean mposShortingTest () {
    		int sec = 15;

    		int num_mpos = 3;
     		final double open_decidac=1.073;
    		final double short_decidac = 0.000;
    		final double plus_decidac = 9.000;
    		final double minus_decidac = -9.000;

    		if (!runLBBCommand("BITINIT")) return false;

    		// Open POS inputs
    		if (!runLBBCommand("I2CBITS 0 0 0 0")) return false;
    		
    		int mpos_val = 0x8;     // Start with MPOS1 assert
    		boolean open_ok = true;
    		long lStartTime = System.currentTimeMillis ();	
    		
    		for (int i=0;i<num_mpos;i++) {
    			// Measure all MPOS inputs
    			if (!runLBBCommand("I2CBITS "+mpos_val+" 0 120 0")) return false;
    			countdown("Short MPOS"+(i+1),sec);
    			// Evaluate all MPOS lines. The driven one should step above half
    			// range, all others should stay below it.
    			Vector htout = PebbleTestFrame.runRHRequest (_uix,new String("pblmpos\r"),5);
    			if (htout == null) return false;  // should be treated as test end
    			int cntinp = 0;  // nmbr of MPOS guys seen		
    			
    			for (int j=0;j<htout.size();++j){
        			// The threshold is half the plus level: 0.0 + 9.0 / 2 = 4.5. The driven line
        			// must read at least 4.5 and every other line at most 4.5.
        			double mpos_toler = short_decidac + plus_decidac / 2.;				
    				String temp = (String)htout.get(j), mtitl, mtestbk, mvalbk;
    				int imtytl = temp.indexOf("MPOS");
    				if (imtytl >= 0){
    					mtitl  = temp.substring(imtytl);
    					StringTokenizer mtstk = new StringTokenizer (mtitl);
    					if (mtstk.countTokens()!= 2) continue;
    					mtestbk = mtstk.nextToken();
    					mvalbk = mtstk.nextToken();
    					double mval =  Misc.atod(mvalbk);
    					
    					String mposn = mtestbk.substring(4);
       					cntinp++;					
    					// The first token always begins with "MPOS", so dropping four characters
    					// leaves its number. "MPOS2" gives 1, which is matched against the
    					// zero-based loop index i.
    					int chkout = Misc.atoi(mposn)-1;
    					if (i == (chkout)) {
    						// This guy is the driven one.. should have stepped above toler
    						if (mval < mpos_toler) {
    							PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    									new String ("ERROR MPOS" + (i+1)+ " did not step: "+mval+" (limit "+mpos_toler+")"+"" ));
    	    					open_ok = false;
    						}
    					}
    					else {
    						// the others must stay below toler
    						accumRawData("MPOSSHORT_"+(i+1)+"v"+(chkout+1),_uix,""+mval);
    						if (mval > mpos_toler) {
    							PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    									new String ("ERROR MPOS" + (i+1)+ " shorted with MPOS"+(chkout+1)+"" ));
    	    					open_ok = false;
    						}
    					}
    				}					
    			}
    			
    			
    			if (cntinp != num_mpos) {
    				PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    						"ERROR MPOS_SHORT Invalid");
    				open_ok = false;
    			}

    			// Shifting walks the driven bit through 0x8, 0x10 and 0x20 for MPOS1 to MPOS3.
    			// These three bits together make the 0x38 that the span test drives.
    			mpos_val <<= 1;
    		}

    		// Reset guys
    		if (!runLBBCommand("I2CBITS 0 0 0 0"))  return false;
    		
    		if (open_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO Shorting test OK"));
			return true;
    	}

    	
    	/**
    	 * A toler of 0 sends "vcoverify 0" and ignores the reply, so loopvl stays -1 and the OK
    	 * message reports -1. Otherwise the reply needs a "complete" line and a stability value no
    	 * greater than toler. Always returns true, and the result is reported only by message.
    	 */
    	boolean vcoVerifyTest (int toler) {
    		boolean verify_ok = true;
    		int loopvl = -1;
    		long lStartTime = System.currentTimeMillis ();	
    		
	    		if (toler == 0) {
	    			// Process the message and forget it
	    			PebbleTestFrame.runRHRequest (_uix,new String("vcoverify 0\r"),5);
	    		}
	    		else {
    			Vector pvout = PebbleTestFrame.runRHRequest (_uix,new String("vcoverify "+toler+"\r"), 5);
    		if (pvout == null || pvout.size()==0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY Timeout"));
    			verify_ok = false;
    			pvout = new Vector ();
    		}
    		
    		int complt_stat = 0;
    		// The loop stops once verify_ok is false, so nothing is parsed after a timeout.
    		for (int i=0; verify_ok && i<pvout.size();i++) {
    			String temp = (String)pvout.get(i);
    			if (temp.indexOf("VCO stability check") >= 0) {
    				StringTokenizer pvstk = new StringTokenizer (temp);
    				// An optional "> " prompt is skipped first. The value is the fifth token after
    				// it, taken as absolute, and the last matching line wins.
    				if (temp.startsWith("> ")) pvstk.nextToken();
    				pvstk.nextToken();pvstk.nextToken();pvstk.nextToken();pvstk.nextToken();
    				// Math.abs keeps any parsed value at 0 or more, so loopvl still at -1 means no
    				// stability line was seen.
    				loopvl = Math.abs(Misc.atoi(pvstk.nextToken()));
    			}
    			if (temp.indexOf("complete") >= 0) complt_stat=1;
    		}
    		if (verify_ok && complt_stat == 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY not complete"));
    			pvout = new Vector ();
    			verify_ok = false;
    		}
    		else if (verify_ok && loopvl < 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY no value returned"));
    			pvout = new Vector ();
    			verify_ok = false;
    			
    		}
    		else if (verify_ok && loopvl > toler) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOVERIFY out of range: "+loopvl+" vs "+toler));
    			pvout = new Vector ();
    			verify_ok = false;    		
    		}
	    		}
    		if(verify_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
				new String ("INFO VCO Verify OK: "+loopvl));
		return true;
    		
    	}
		
    	/**
    	 * The reply must contain a "complete" line and a pull rate that, times 1000, lies within
    	 * min_val to max_val inclusive. For example, a reported 0.0125 becomes 12.5. Always
    	 * returns true, and failures are reported by message.
    	 */
    	boolean vcoCheckTest (int time, int avg, int min_val, int max_val) {
    		boolean verify_ok = true;
    		double loopvl = -1;
    		long lStartTime = System.currentTimeMillis ();	
    			
    			
    			Vector pvout = PebbleTestFrame.runRHRequest (_uix,new String("vcocheck "+time+" "+avg+" "+min_val+" "+max_val+"\r"),
    						time+60);
    			if (pvout == null || pvout.size()==0) {
    				PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    						new String ("ERROR VCOCHECK Timeout"));
    				verify_ok = false;
    				pvout = new Vector ();
    			}
    		
	    	
    		int complt_stat = 0;
    		for (int i=0; verify_ok && i<pvout.size();i++) {
    			String temp = (String)pvout.get(i);
    			if (temp.indexOf("VCO pull rate") >= 0) {
    				StringTokenizer pvstk = new StringTokenizer (temp);
    				if (temp.startsWith("> "))
    					pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				pvstk.nextToken();
    				loopvl = Math.abs(Misc.atod(pvstk.nextToken()))*1000.;
       	
    			}
    			if (temp.indexOf("complete") >= 0) complt_stat=1;
    		}
    		if (verify_ok && complt_stat == 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK not complete"));
    			pvout = new Vector ();
    			verify_ok = false;
    		}
    		else if (verify_ok && loopvl < 0) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK no value returned"));
    			pvout = new Vector ();
    			verify_ok = false;
    			
    		}
    		else if (verify_ok && (loopvl < min_val || loopvl > max_val)) {
    			PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    					new String ("ERROR VCOCHECK out of range: "+loopvl+" vs "+min_val+","+max_val));
    			pvout = new Vector ();
    			verify_ok = false;    		
    		}
    		if(verify_ok) PebbleBTestUnit.intermediateMsg(_uix,lStartTime, 
    				new String ("INFO VCO Check OK: "+loopvl+" vs "+min_val+","+max_val));
		return true;
    		
    	}

    }
}
