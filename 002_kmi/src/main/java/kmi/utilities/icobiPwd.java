/*
 * Prints a password derived from the current GMT hour. The year, zero-padded month, day and hour
 * form a yyyymmddhh string, which is parsed to a long, squared modulo 100000000 and XORed with a
 * fixed constant. The decimal result is encrypted with StrCrypt and printed only if decrypting
 * gives it back. On any failure the error is printed and the loop repeats with a fresh time.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.StrCrypt;

public class icobiPwd {

  String cmd, line;

  public icobiPwd(String[] args) {

    BufferedReader inp = new BufferedReader(new InputStreamReader(System.in));

    while (true) {

      // get the date: yyyymmddhh
      System.out.println("Password generator for RockMonitor - v1.1");
      System.out.println("");
      GMTCalendar cal = new GMTCalendar(System.currentTimeMillis());

      String syear = ""+cal.get(Calendar.YEAR);
      String smonth = ""+(cal.get(Calendar.MONTH)+1);
      String sday = ""+cal.get(Calendar.DATE);
      String shour = ""+cal.get(Calendar.HOUR_OF_DAY);
      while ( smonth.length()<2)
        smonth = "0"+smonth;
      while ( sday.length()<2)
        sday = "0"+sday;
      while ( shour.length()<2)
        shour = "0"+shour;

      line = syear + smonth + sday + shour;

      boolean ok = false;

      long sn = Misc.atol(line);
      // Rejects the string when parsing does not round-trip to the same digits.
      if ( !(""+sn).equals(line)) {
        line = "Invalid SN: "+line;
      }
      else {
        sn = ((sn*sn)%100000000)^0xb925e66dL;
        String pwd = "" + sn;
        String encoded = StrCrypt.encrypt(pwd);
        if ( pwd.equals(StrCrypt.decrypt(encoded)) ) {
          System.out.println("Password: "+encoded);
          ok = true;
        }
        else
          line = "Password does not decode: "+line+" --> "+encoded+" vs "+StrCrypt.decrypt(encoded);
      }

      if ( ok )
        break;

      System.out.println("*** Error: "+line);
    }

  }

  public static void main(String[] args) {
    new icobiPwd(args);
  }

}
