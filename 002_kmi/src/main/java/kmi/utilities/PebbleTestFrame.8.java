package kmi.utilities;

import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;
import kmi.tools.Misc;

public class PebbleTestFrame extends JFrame {

    class CommandWorkerThread extends Thread {
        int _uix;

        /**
         * Runs the common mode rejection test and returns false only when one of the first three
         * setup commands fails. Every later failure is reported through intermediateMsg, and the
         * method still returns true.
         */
        boolean cmrrTest(String ss_ch, String ss_lim1, String ss_lim2) {
            //  Measure the channel levels after a plus and a minus common mode
            //  step, first uncompensated and then compensated, on the high and
            //  then on the low range.  The rejection of each channel is computed
            //  as 20*log of the ratio of the two level differences.

            //  Seconds to wait after each step before reading the levels.
            int settle_time=5;

            int ch=Misc.atoi(ss_ch);
            double hilim=Misc.atod(ss_lim1);
            double lolim=Misc.atod(ss_lim2);
            double[] high_pos_nc=new double[3];
            double[] high_pos_c=new double[3];
            double[] high_neg_nc=new double[3];
            double[] high_neg_c=new double[3];
            double[] low_pos_nc=new double[3];
            double[] low_pos_c=new double[3];
            double[] low_neg_nc=new double[3];
            double[] low_neg_c=new double[3];

            Vector resplines;
            int validct;

            //  Set up to high range
            PebbleBTestUnit.currentTest(_uix,"Shorting inputs");
            // These three are the only commands whose result is checked. Later runLBBCommand
            // results are ignored, so a failed step shows up only as a timeout or invalid reading.
            if(runLBBCommand("BITINIT")==false)return false;
            if(runLBBCommand("I2CBITS 0 0 0 0")==false) return false;
            if(runLBBCommand("BITSOUT 5 0 0")==false) return false;
            // Set by any timeout, invalid reading or out of range result. It only decides whether
            // the final "CMRR test OK" message is sent.
            boolean any_failure=false;

            // Start time passed with every message, so each report is stamped against the start of
            // this test.
            long ets=System.currentTimeMillis();

            PebbleBTestUnit.currentTest(_uix,"Checking range");
            // A failed range change is reported, but the measurements still run on whatever range
            // is active.
            if(setRange(_uix,"20.0")==false) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRR could not set high range");
                any_failure=true;
            }
            //  Now step up the positive levels.   First uncompensated
            PebbleBTestUnit.currentTest(_uix,"High Plus step");
            runLBBCommand("I2CBITS 0 63 24 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            // A timeout is turned into an empty list, so the parse loop finds nothing. The same
            // step is then also reported as Invalid, and its array keeps its starting 0.0 values.
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            // Counts accepted "ChN:" lines. A repeated channel counts twice, so a duplicate can
            // hide a missing channel.
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                // A level line is whatever follows "Ch" and must split into exactly two tokens,
                // for example "Ch2: 0.0153". Anything in front of "Ch" is ignored.
                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            // The channel number is one-based in the reply and zero-based here, so
                            // "Ch2:" goes to index 1. Only Ch1 to Ch3 fit the three element
                            // arrays.
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_PLUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            high_pos_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            // Exactly three channel levels are needed. Any other count marks the step as failed,
            // but the levels read so far are kept and still used in the CMRR calculation.
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }   		
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            // Compensation is switched on with the step still applied. The only change between the
            // two readings is then the compensation.
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_PLUS_C_Ch"+(chno+1),_uix,""+chlev);
                            high_pos_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");

            // Compensation must be off before the minus step, so the minus uncompensated reading
            // matches the plus one.
            runLBBCommand("BITSOUT 5 0 0");
            PebbleBTestUnit.currentTest(_uix,"High Minus step");
            runLBBCommand("I2CBITS 0 63 28 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_MINUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            high_neg_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRNC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_HIGH_MINUS_C_Ch"+(chno+1),_uix,""+chlev);
                            high_neg_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRHRC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");  //Turn off compensation

            // The settle wait after compensation is switched off comes before the range change, so
            // the low range starts from a settled, uncompensated state.
            countdown("Settling",settle_time);
            //  Compute the CMRR for each channel from the level differences
            //  between the plus and minus steps, uncompensated and compensated.
            for(int i=0;i<3;++i){
                // The level change between the plus and minus steps, without compensation (dXl)
                // and with it (dYl).
                double dXl=Math.abs(high_pos_nc[i]-high_neg_nc[i]);
                double dYl=Math.abs(high_pos_c[i]-high_neg_c[i]);
                String cmrrS="OK";
                // Used when the uncompensated change is below 1e-5. The result is then reported as
                // "OK" and passes any limit up to 200.
                double cmrr=200.0;
                if(dXl>=1.0E-5){
                    // This is 20*log10(dYl/dXl), since 2.302585093 is ln 10. Example: dXl=0.5 and
                    // dYl=0.005 give a ratio of 0.01, so -40, reported as 40.
                    cmrr=20.0*Math.log(dYl/dXl)/2.302585093;
                    // The sign is dropped, so the result does not depend on which difference is
                    // larger. If dYl is 0, log gives -Infinity, which becomes +Infinity here and
                    // passes.
                    if(cmrr<0.0)cmrr=-cmrr;	 
                    cmrrS=""+cmrr;
                }
                accumRawData("CMRR_HIGH_Ch"+(i+1),_uix,""+cmrrS);
                // A channel passes when its CMRR is at or above the limit, in the same units as
                // the computed value.
                if(cmrr<hilim) {
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR HighCMRR Ch"+(i+1)+" out of range :"+cmrrS+
                            " (limit "+(hilim)+")");
                    any_failure=true;
                }else{
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO HighCMRR Ch"+(i+1)+":"+cmrrS+
                            " (limit "+hilim+")");

                }
            }
            //   Now do the low range.
            PebbleBTestUnit.currentTest(_uix,"Checking range");
            // The low range repeats the high range sequence with its own step codes and its own
            // limit, lolim.
            if(setRange(_uix,"2.5")==false) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRR could not set low range");
                any_failure=true;
            }
            //  Now step up the positive levels.   First uncompensated
            PebbleBTestUnit.currentTest(_uix,"Low Plus step");
            runLBBCommand("I2CBITS 0 63 16 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_PLUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            low_pos_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }   		
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC+ Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_PLUS_C_Ch"+(chno+1),_uix,""+chlev);
                            low_pos_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC+ Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");
            PebbleBTestUnit.currentTest(_uix,"Low Minus step");
            runLBBCommand("I2CBITS 0 63 20 0");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_MINUS_NC_Ch"+(chno+1),_uix,""+chlev);
                            low_neg_nc[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRNC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Compensating");
            runLBBCommand("BITSOUT 5 0 1");
            countdown("Settling",settle_time);
            PebbleBTestUnit.currentTest(_uix,"Checking levels");
            resplines=runRHRequest(_uix,"pblchl "+ch+"\r",ch+300);
            if(resplines==null || resplines.size()==0) {
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC- Timeout");
                resplines=new Vector();
                any_failure=true;
            }
            validct=0;
            for(int i=0;i<resplines.size();++i){
                String line=(String)resplines.get(i);

                int ix=line.indexOf("Ch");
                if(ix>=0){
                    line=line.substring(ix);
                    StringTokenizer stk=new StringTokenizer(line);
                    if(stk.countTokens()==2){
                        String lab=stk.nextToken();
                        if(lab.endsWith(":")){
                            int chno=Misc.atoi(lab.substring(2))-1;
                            double chlev=Misc.atod(stk.nextToken());
                            accumRawData("CMRR_LOW_MINUS_C_Ch"+(chno+1),_uix,""+chlev);
                            low_neg_c[chno]=chlev;
                            ++validct;
                        }
                    }
                }
            }
            if(validct!=3){
                PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR CMRRLRC- Invalid");
                resplines=new Vector();
                any_failure=true;
            }
            PebbleBTestUnit.currentTest(_uix,"Uncompensating");
            runLBBCommand("BITSOUT 5 0 0");
            countdown("Settling",settle_time);
            //   Compute CMRR for low range
            for(int i=0;i<3;++i){
                double dXl=Math.abs(low_pos_nc[i]-low_neg_nc[i]);
                double dYl=Math.abs(low_pos_c[i]-low_neg_c[i]);
                String cmrrS="OK";
                double cmrr=200.0;
                // Same rule as on the high range: below 1e-5 the result stays 200 and is reported
                // as "OK".
                if(dXl>=1.0E-5){
                    cmrr=20.0*Math.log(dYl/dXl)/2.302585093;
                    if(cmrr<0.0)cmrr=-cmrr;	 
                    cmrrS=""+cmrr;
                }
                accumRawData("CMRR_LOW_Ch"+(i+1),_uix,""+cmrrS);
                if(cmrr<lolim) {
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"ERROR LowCMRR Ch"+(i+1)+" out of range :"+cmrrS+
                            " (limit "+(lolim)+")");
                    any_failure=true;
                }else{
                    PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO LowCMRR Ch"+(i+1)+":"+cmrrS+
                            " (limit "+lolim+")");
                }
            }
            PebbleBTestUnit.currentTest(_uix,"Clearing control inputs");
            // Returns the control bits to the state set at the start, so later tests do not
            // inherit a step or compensation.
            runLBBCommand("I2CBITS 0 0 0 0");
            runLBBCommand("BITINIT");
            countdown("Settling",settle_time);

            if(any_failure==false) PebbleBTestUnit.intermediateMsg(_uix,ets,"INFO CMRR test OK");
            // The overall pass or fail is carried by the messages, not by this return value.
            return true;
        }
    }
}
