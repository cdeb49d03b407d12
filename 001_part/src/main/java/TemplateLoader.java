/*
 * Renders an HTML page by streaming a template file line by line to a PrintWriter, filling
 * ##NAME## placeholders and blanking conditional lines according to configuration, shared
 * TomcatGlobals state and session flags. A caller builds a TemplateLoader, optionally calls
 * noRefreshON or configPageON, and then calls loadTemplate; the switches must come first because
 * the loop reads them while it prints. loadTemplate copies its arguments into fields, reads
 * /var/lib/tomcat/RockConfigs.cfg, picks one of four template files and passes every line through
 * a fixed sequence of checks before printing it. errorMsg is overwritten at each step so that a
 * failure can be logged with the last point reached.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;
import kmi.tools.SystemCall;

/**
 *
 * This class is used to load the RockTemplate file and adjust ##BLAH## values
 * to the current page's values
 *
 */
public class TemplateLoader {


    /**
     * Progress text for the catch block in loadTemplate; it holds whichever step message was set
     * last before an exception.
     */
    String errorMsg = "";
    String stationID = "";
    String imgName = "";
    String curPage = "";
    String pageHeader = "";
    String paramContents = "";
    /**
     * Serial number text from TomcatGlobals; loadTemplate turns any value other than "0" into ",
     * SN: <value>" so that it can be appended straight after the station ID.
     */
    String stationSSN = "";
    String _productID = "";
    /**
     * Copied from the full argument of loadTemplate; it decides the station ID suffix, whether the
     * Full Access line shows and, together with the config lock, whether ##LA## lines show.
     */
    boolean fullAccess = false;
    /**
     * Image file name inserted at ##UNITIMAGE##; while it is null, that step falls back to a fixed
     * default image name.
     */
    String productImage = null;
    String VERSION = "0.1d";
    /**
     * Set only by configPageON; while false, every template line that holds ##CONFIG## is blanked.
     */
    boolean configPage = false;
    String unitType = "";
    /**
     * Set from the AppletsUsed config value, and only when that value is exactly "true" or
     * "false".
     */
    boolean appletBool = false;
    /**
     * When true, the template line holding "Full Access" is blanked regardless of fullAccess.
     */
    boolean clientSession = false;
    boolean mobileSite = true; //Change this to check config file
    /**
     * Set only by noRefreshON; while true, the ##REFRESHTIME## line is blanked instead of being
     * given a value.
     */
    boolean noRefresh = false;
    String copyRight = "2019";


    /**
     * Reads the shared config file once, at construction. Any exception while reading it is
     * swallowed, so construction never fails because of the file and the field defaults stay in
     * place. This UnitType check can only ever set mobileSite to true.
     */
    public TemplateLoader() {

        try {

            ConfigFile config = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
            config.read();

            // The second getValue argument is the default returned for a missing key, so a config
            // without UnitType compares as the default literal and does not match here.
            if (config.getValue("UnitType", "Rockhound").equals("Pebble")) {
                mobileSite = true;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Makes loadTemplate blank the ##REFRESHTIME## line instead of filling it with 30; it has
     * effect only when called before loadTemplate.
     */
    public void noRefreshON() {
        noRefresh = true;
    }

    /**
     * Builds a loader without touching the config file, so mobileSite keeps its field initialiser
     * and no file access happens at construction.
     */
    public TemplateLoader(boolean test) {

    }

    /**
     * Lets ##CONFIG## lines through in loadTemplate with the marker replaced by a space; without
     * this call those lines print as empty lines.
     */
    public void configPageON() {
        configPage = true;
    }

    /**
     * Writes the finished page to pw and returns false once the whole template has been printed.
     * Any exception is logged with errorMsg, the template reader is closed if it was opened, and
     * the same exception is rethrown to the caller. id is stored as the station ID only when
     * TomcatGlobals has none yet; paramContents is inserted at ##CONTENT## and curPage at
     * ##CURRENTHEADER##.
     */
    public boolean loadTemplate(boolean ClientSession, boolean full, String curPage, String id, String fileName, String productID, String paramContents, PrintWriter pw) throws Exception {
        TomcatGlobals globals = null;
        BufferedReader br1 = null;

        try {

            errorMsg = "Starting template load...  Params:";

            globals = new TomcatGlobals();

            // Calls getSN before the fields are set, so a failure in TomcatGlobals is reported
            // with the earlier start message.
            errorMsg = "FullAccess = " + full + "  _productID = " + productID + " stationSSN = " + globals.getSN();

            this.fullAccess = full;

            this.curPage = curPage;
            this._productID = productID;
            this.stationSSN = globals.getSN();
            this.paramContents = paramContents;

            // Example: getSN returning "1234" gives ", SN: 1234", so the heading can read "<type>
            // ST01, SN: 1234"; a value of "0" is left as "0" and appended as is.
            if (!stationSSN.equals("0")) {
                stationSSN = ", SN: " + stationSSN;
            }

            this.clientSession = ClientSession;

            //Set the station ID in case this is the first time to load this page
            if (globals.getStationID() == null) {
                // The first load records the caller's id in the shared globals; every later load
                // takes the stored ID and ignores its id argument, so all pages show the same
                // station ID.
                globals.setStationID(id);
                stationID = id;
            } else {
                stationID = globals.getStationID();
            }

            // The config file is read again on every call, so edits to it take effect on the next
            // page load without building a new loader.
            ConfigFile config = new ConfigFile("/var/lib/tomcat/RockConfigs.cfg");
            config.read();

            errorMsg = "Reading in tmpBuf file /var/lib/tomcat/RockConfigs.cfg";
            String preEventFlag = config.getValue("PreEventReady", "false");

            errorMsg = "Reading in tmpBuf file /var/lib/tomcat/RockConfigs.cfg";
            // Only the exact strings "false" and "true" for PreEventReady open a template: "false"
            // picks a NoPreEvent variant and "true" the full one, and mobileSite picks the
            // mobile-prefixed file in either case. All four files are resolved under the Tomcat
            // directory's webapps/ROOT.
            if (preEventFlag.equals("false")) {
                if (mobileSite) {
                    br1 = new BufferedReader(new FileReader(globals.getTomcatDir() + "webapps/ROOT/mobileRockTemplateNoPreEvent.html"));
                } else {
                    br1 = new BufferedReader(new FileReader(globals.getTomcatDir() + "webapps/ROOT/RockTemplateNoPreEvent.html"));
                }
            } else if (preEventFlag.equals("true")) {

                if (mobileSite) {
                    br1 = new BufferedReader(new FileReader(globals.getTomcatDir() + "webapps/ROOT/mobileRockTemplate.html"));
                } else {
                    br1 = new BufferedReader(new FileReader(globals.getTomcatDir() + "webapps/ROOT/RockTemplate.html"));
                }
            }

            // Fetched once per call and reused for every ##UNITIMAGE## line in the template.
            productImage = config.getValue("UnitImage", "rockhound.jpg");
            // The messages at this step and the next two are set after their reads, so a failure
            // inside one of those reads is logged with the message of the step before it.
            errorMsg = "Reading in unit image...";

            unitType = config.getValue("UnitType", "Rockhound");
            errorMsg = "Reading in unit type...";

            String tempVal = config.getValue("AppletsUsed", "false");
            errorMsg = "Reading in applet mode check...";

            // Any value other than exactly "true" or "false" leaves appletBool as it was.
            if (tempVal.equals("false")) {
                appletBool = false;
            } else if (tempVal.equals("true")) {
                appletBool = true;
            }

            errorMsg = "Replacing template flags...";
            // Primes the loop with the first template line; the loop reads the next line at its
            // end and stops when readLine returns null at end of file.
            String tempBuf = br1.readLine();
            errorMsg = "Reading actual template file...";

            // The config lock state is taken once for the whole page and used by both the
            // ##stationID## and the ##LA## steps.
            boolean on = globals.isConfigLocked();
            
            String localValue = config.getValue("UnitType","Rockhound");
            
            // The trailing space separates the unit type from the station ID in the heading text.
            localValue = localValue + " ";
            
            String tempBuf2 = "";
                   

            //Check tmpBuf for certain flags to replace
            while (tempBuf != null) {

                // The lowercase test does not match ##stationIDTitle##, because that marker has
                // "Title" rather than "##" straight after the ID. With full access the heading is
                // unit type, ID and SN, plus a red "(Config LOCKED)" note when the config is
                // locked.
                if (tempBuf.toLowerCase().contains("##stationID##".toLowerCase())) {
                    errorMsg = "setting station id...";
                    if (fullAccess) {
                        if (on == false) {
                            tempBuf = tempBuf.replace("##stationID##", localValue + stationID + stationSSN);
                        } else {
                            tempBuf = tempBuf.replace("##stationID##", localValue + stationID + stationSSN + "  <br><font color=\"red\" size=\"3\"> (Config LOCKED)</font>");
                        }
                    } else {
                        // The limited-access replacement opens a red font tag; appending "</font>"
                        // to the end of the line closes it, so the red styling runs from the note
                        // to the end of the line.
                        tempBuf2 = tempBuf.replace("##stationID##", localValue + stationID + stationSSN + "<br><font color=\"red\" size=\"3\">   (Limited Access)");
                        tempBuf = tempBuf2 + "</font>";
                    }
                }

                if (tempBuf.toLowerCase().contains("##stationIDTitle##".toLowerCase())) {
                    errorMsg = "setting station id title...";
                    // The title form carries only the ID and SN text, such as "ST01, SN: 1234",
                    // with no unit type or access notes.
                    tempBuf = tempBuf.replace("##stationIDTitle##", stationID + stationSSN);
                }

                if (tempBuf.contains("##CLONESCRIPT##")) {
                    errorMsg = "Setting clone script...";
                    // The inlined functions copy one paramform field's value into related fields
                    // once the user confirms. Each takes the element name after its first ':' and
                    // splits it on '_' (hardwareclone uses '.'). A target is any other element
                    // with the same digitizer part and the same joined sub-name. vchclone writes
                    // "ch<n> <rate>", taking the rate from the second word of the source value,
                    // and only for channel numbers up to pch; grpclone and spsclone match names
                    // that end in Grp or FilterType.
                    tempBuf = tempBuf.replace("##CLONESCRIPT##", "<script type=\"text/javascript\" language=\"JavaScript1.2\">"
                            + "var ie = false;"
                            + "if (document.all) ie = true;"
                            + "function getObj(id){"
                            + "  if (ie) { return document.all[id]; }"
                            + "  else { return document.getElementById(id); }"
                            + "}"
                            + "function getCloneObj(id){"
                            + "  return document.all[id];"
                            + "}"
                            + "function moduleclone(id, pr){"
                            + "  var idobj = getCloneObj(id);  "
                            + "  var ix = id.indexOf(':');  "
                            + "  var newID = id.substring(ix + 1);  "
                            + "  id = newID;"
                            + "  if (id.indexOf('_dig') == 0)"
                            + "  {"
                            + "    var parts = new Array();"
                            + "    parts = id.split('_');"
                            + "    if (parts.length >= 4)"
                            + "    {"
                            + "      if (confirm(\"Replace \"+pr+\" for all channels?\"))"
                            + "      {"
                            + "        var dig = parts[1];"
                            + "        var subname = parts[3];"
                            + "        for (var ix=4; ix<parts.length; ix++)"
                            + "        {"
                            + "          subname = subname + '_' + parts[ix];"
                            + "        }"
                            + "        for (var fx=0; fx<paramform.elements.length; fx++)"
                            + "        {"
                            + "          var cparts = new Array();"
                            + "          var cid = paramform.elements[fx].name;"
                            + "          var cix = cid.indexOf(':') + 1;"
                            + "          var newname = cid.substring(cix);"
                            + "          cid = newname;"
                            + "          cparts = cid.split('_');"
                            + "          if (cparts.length >= 4)"
                            + "          {"
                            + "            var cdig = cparts[1];"
                            + "            var csubname = cparts[3];"
                            + "            for (var cx=4; cx<cparts.length; cx++)"
                            + "            {"
                            + "              csubname = csubname + '_' + cparts[cx];"
                            + "            }"
                            + "            if ((dig == cdig) && (subname == csubname) && (id != cid))"
                            + "            {"
                            + "              paramform.elements[fx].value = idobj.value;"
                            + "            }"
                            + "          }"
                            + "        }"
                            + "      }"
                            + "    }"
                            + "  }"
                            + "}"
                            + "function hardwareclone(id, pr){"
                            + "  var idobj = getCloneObj(id);  "
                            + "  var ix = id.indexOf(':');  "
                            + "  var newID = id.substring(ix + 1);  "
                            + "  id = newID;"
                            + "  if (id.indexOf('hardware_dig') == 0)"
                            + "  {"
                            + "    var parts = new Array();"
                            + "    parts = id.split('.');"
                            + "    if (parts.length >= 3)"
                            + "    {"
                            + "      if (confirm(\"Replace \"+pr+\" for all channels?\"))"
                            + "      {"
                            + "        var dig = parts[0];"
                            + "        var subname = parts[2];"
                            + "        for (var ix=3; ix<parts.length; ix++)"
                            + "        {"
                            + "          subname = subname + '.' + parts[ix];"
                            + "        }"
                            + "        for (var fx=0; fx<paramform.elements.length; fx++)"
                            + "        {"
                            + "          var cparts = new Array();"
                            + "          var cid = paramform.elements[fx].name;"
                            + "          var cix = cid.indexOf(':') + 1;"
                            + "          var newname = cid.substring(cix);"
                            + "          cid = newname;"
                            + "          cparts = cid.split('.');"
                            + "          if (cparts.length >= 3)"
                            + "          {"
                            + "            var cdig = cparts[0];"
                            + "            var csubname = cparts[2];"
                            + "            for (var cx=3; cx<cparts.length; cx++)"
                            + "            {"
                            + "              csubname = csubname + '.' + cparts[cx];"
                            + "            }"
                            + "            if ((dig == cdig) && (subname == csubname) && (id != cid))"
                            + "            {"
                            + "              paramform.elements[fx].value = idobj.value;"
                            + "            }"
                            + "          }"
                            + "        }"
                            + "      }"
                            + "    }"
                            + "  }"
                            + "}"
                            + "function vchclone(id, pr, nch, pch){"
                            + "  var idobj = getCloneObj(id);  "
                            + "  var ix = id.indexOf(':');  "
                            + "  var newID = id.substring(ix + 1);  "
                            + "  id = newID;"
                            + "  if (id.indexOf('_dig') == 0)"
                            + "  {"
                            + "    if (Number(nch) > Number(pch))"
                            + "    {"
                            + "      alert(\"More virtual channels than physical channels! This will only set the sample rates for the first \"+pch+\" channels - all others must be set manually\");"
                            + "    }"
                            + "    var parts = new Array();"
                            + "    parts = id.split('_');"
                            + "    if (parts.length >= 5)"
                            + "    {"
                            + "      if (confirm(\"Replace \"+pr+\" (same sample rate) for all channels?\"))"
                            + "      {"
                            + "        var dig = parts[1];"
                            + "        var subname = parts[3];"
                            + "        for (var ix=4; ix<(parts.length-1); ix++)"
                            + "        {"
                            + "          subname = subname + '_' + parts[ix];"
                            + "        }"
                            + "        subname = subname + \"_VCh\";"
                            + "        var vchparts = new Array();"
                            + "        vchparts = idobj.value.split(' ');"
                            + "        var spspart = \"\";"
                            + "        if (vchparts.length >= 2)"
                            + "        {"
                            + "          spspart = vchparts[1];"
                            + "        }"
                            + "        for (var fx=0; fx<paramform.elements.length; fx++)"
                            + "        {"
                            + "          var cparts = new Array();"
                            + "          var cid = paramform.elements[fx].name;"
                            + "          var cix = cid.indexOf(':') + 1;"
                            + "          var newname = cid.substring(cix);"
                            + "          cid = newname;"
                            + "          cparts = cid.split('_');"
                            + "          if (cparts.length >= 5)"
                            + "          {"
                            + "            var cdig = cparts[1];"
                            + "            var csubname = cparts[3];"
                            + "            for (var cx=4; cx<(cparts.length-1); cx++)"
                            + "            {"
                            + "              csubname = csubname + '_' + cparts[cx];"
                            + "            }"
                            + "            var final = cparts[cparts.length-1];"
                            + "            if (final.indexOf(\"VCh\") == 0)"
                            + "            {"
                            + "              csubname = csubname + \"_VCh\";"
                            + "            }"
                            + "            if ((dig == cdig) && (subname == csubname) && (id != cid))"
                            + "            {"
                            + "              if (spspart != \"\")"
                            + "              {"
                            + "                var chnum = final.substring(3);"
                            + "                if (Number(chnum) <= Number(pch))"
                            + "                {"
                            + "                  paramform.elements[fx].value = \"ch\"+chnum+\" \"+spspart;"
                            + "                }"
                            + "              }"
                            + "              else"
                            + "              {"
                            + "                if (idobj.value == \"disabled\")"
                            + "                {"
                            + "                  var chnum = final.substring(3);"
                            + "                  if (Number(chnum) <= Number(pch))"
                            + "                  {"
                            + "                    paramform.elements[fx].value = idobj.value;"
                            + "                  }"
                            + "                }"
                            + "              }"
                            + "            }"
                            + "          }"
                            + "        }"
                            + "      }"
                            + "    }"
                            + "  }"
                            + "}"
                            + "function grpclone(id, pr){"
                            + "  var idobj = getCloneObj(id);  "
                            + "  var ix = id.indexOf(':');  "
                            + "  var newID = id.substring(ix + 1);  "
                            + "  id = newID;"
                            + "  if (id.indexOf('_dig') == 0)"
                            + "  {"
                            + "    var parts = new Array();"
                            + "    parts = id.split('_');"
                            + "    if (parts.length >= 5)"
                            + "    {"
                            + "      if (confirm(\"Replace \"+pr+\" for all groups?\"))"
                            + "      {"
                            + "        var dig = parts[1];"
                            + "        var subname = parts[3];"
                            + "        for (var ix=4; ix<(parts.length-1); ix++)"
                            + "        {"
                            + "          subname = subname + '_' + parts[ix];"
                            + "        }"
                            + "        subname = subname + \"_Grp\";"
                            + "        for (var fx=0; fx<paramform.elements.length; fx++)"
                            + "        {"
                            + "          var cparts = new Array();"
                            + "          var cid = paramform.elements[fx].name;"
                            + "          var cix = cid.indexOf(':') + 1;"
                            + "          var newname = cid.substring(cix);"
                            + "          cid = newname;"
                            + "          cparts = cid.split('_');"
                            + "          if (cparts.length >= 5)"
                            + "          {"
                            + "            var cdig = cparts[1];"
                            + "            var csubname = cparts[3];"
                            + "            for (var cx=4; cx<(cparts.length-1); cx++)"
                            + "            {"
                            + "              csubname = csubname + '_' + cparts[cx];"
                            + "            }"
                            + "            var final = cparts[cparts.length-1];"
                            + "            if (final.indexOf(\"Grp\") == 0)"
                            + "            {"
                            + "              csubname = csubname + \"_Grp\";"
                            + "            }"
                            + "            if ((dig == cdig) && (subname == csubname) && (id != cid))"
                            + "            {"
                            + "              var chnum = final.substring(3);"
                            + "              paramform.elements[fx].value = idobj.value;"
                            + "            }"
                            + "          }"
                            + "        }"
                            + "      }"
                            + "    }"
                            + "  }"
                            + "}"
                            + "function spsclone(id, pr){"
                            + "  var idobj = getCloneObj(id);  "
                            + "  var ix = id.indexOf(':');  "
                            + "  var newID = id.substring(ix + 1);  "
                            + "  id = newID;"
                            + "  if (id.indexOf('_dig') == 0)"
                            + "  {"
                            + "    var parts = new Array();"
                            + "    parts = id.split('_');"
                            + "    if (parts.length >= 5)"
                            + "    {"
                            + "      if (confirm(\"Replace \"+pr+\" for all sample rates?\"))"
                            + "      {"
                            + "        var dig = parts[1];"
                            + "        var subname = parts[3];"
                            + "        for (var ix=4; ix<(parts.length-1); ix++)"
                            + "        {"
                            + "          subname = subname + '_' + parts[ix];"
                            + "        }"
                            + "        subname = subname + \"_FilterType\";"
                            + "        for (var fx=0; fx<paramform.elements.length; fx++)"
                            + "        {"
                            + "          var cparts = new Array();"
                            + "          var cid = paramform.elements[fx].name;"
                            + "          var cix = cid.indexOf(':') + 1;"
                            + "          var newname = cid.substring(cix);"
                            + "          cid = newname;"
                            + "          cparts = cid.split('_');"
                            + "          if (cparts.length >= 5)"
                            + "          {"
                            + "            var cdig = cparts[1];"
                            + "            var csubname = cparts[3];"
                            + "            for (var cx=4; cx<(cparts.length-1); cx++)"
                            + "            {"
                            + "              csubname = csubname + '_' + cparts[cx];"
                            + "            }"
                            + "            var final = cparts[cparts.length-1];"
                            + "            if (final.indexOf(\"FilterType\") == 0)"
                            + "            {"
                            + "              csubname = csubname + \"_FilterType\";"
                            + "            }"
                            + "            if ((dig == cdig) && (subname == csubname) && (id != cid))"
                            + "            {"
                            + "              var chnum = final.substring(3);"
                            + "              paramform.elements[fx].value = idobj.value;"
                            + "            }"
                            + "          }"
                            + "        }"
                            + "      }"
                            + "    }"
                            + "  }"
                            + "} "
                            + "</script>");

                }

                // Replaces the marker with the configured image name, or with the fixed fallback
                // name while productImage is null.
                if (tempBuf.contains("##UNITIMAGE##")) {
                    errorMsg = "Setting unit image...";

                    if (productImage != null) {
                        tempBuf = tempBuf.replace("##UNITIMAGE##", productImage);
                    } else {
                        tempBuf = tempBuf.replace("##UNITIMAGE##", "rockhound.jpg");
                    }

                }

                // Same visibility rules as the ##ALERTS## step below, but the replacement holds
                // only the alert icon link and the Dismiss button, without the latest alert lines.
                if (tempBuf.contains("##MOBILEALERTS##")) {
                    errorMsg = "Setting mobile alerts...";

                    String alertContents = "";

                    try {
                        File oserrors = new File("/var/log/oserrors");

                        // The line is shown only when the log file exists and was modified after
                        // the dismiss time held in globals; otherwise it is blanked.
                        if (oserrors.exists() && oserrors.lastModified() > globals.getLastAlertDismissTime()) {
                            try {
                                //What has the file been modified to? is it the same as the last time dismissed?
                                FileInputStream in = new FileInputStream(oserrors);
                                byte[] buf = new byte[1024];
                                int b;
                                // Hashes the whole log file with MD5 in 1024-byte chunks. read
                                // returns -1 at end of file, which ends the loop, and a zero-byte
                                // read skips the update.
                                MessageDigest md = MessageDigest.getInstance("MD5");
                                do {
                                    b = in.read(buf);
                                    if (b > 0) {
                                        md.update(buf, 0, b);
                                    }
                                } while (b != -1);
                                in.close();
                                byte[] digest = md.digest();
                                String currentBuffer = "";
                                for (int j = 0; j < digest.length; j++) {
                                    // Adding 0x100 forces three hex digits, and dropping the first
                                    // keeps a zero-padded pair: a byte 0x0a gives 266, which is
                                    // "10a", which becomes "0a".
                                    currentBuffer = currentBuffer + Integer.toString((digest[j] & 0xff) + 0x100, 16).substring(1);
                                }

                                // When the hash equals the stored value in globals, the file
                                // contents are the same as that value even if the file was
                                // touched, so the alert line is blanked.
                                if (!currentBuffer.equals(globals.getLastAlertDismiss())) {

                                    // Takes at most the last 12 lines of the log; carriage returns
                                    // and newlines inside a returned line become <br>.
                                    String[] results = SystemCall.runWithStdIO("tail -12 /var/log/oserrors", null, null);

                                    if (results.length > 0) {
                                        int ix = 0;
                                        boolean onlyEmpties = true;
                                        for (int x = 0; x < results.length; x++) {
                                            if (results[x] != null) {
                                                String line = results[x].replaceAll("\r", "<br>");
                                                line = line.replaceAll("\n", "<br>");
                                                alertContents += line + "<br>";
                                                if (onlyEmpties && !line.trim().isEmpty()) {
                                                    onlyEmpties = false;
                                                }
                                                // ix counts appended non-null lines. After the 11th
                                                // line ix is 11, so on the 12th line the test
                                                // passes, "More..." is appended and the loop stops.
                                                if (ix > 10) {
                                                    alertContents += "More... Click Alert Icon to Download";
                                                    break;
                                                } else {
                                                    ix++;
                                                }
                                            }
                                        }

                                        // When every returned line is blank after trimming, the
                                        // alert line is dropped instead of showing an empty alert
                                        // box.
                                        if (!onlyEmpties) {
                                            // Every '$' in the inserted HTML becomes '_' so that
                                            // the later '$' translation step does not split this
                                            // line.
                                            tempBuf = tempBuf.replace("##MOBILEALERTS##", "<div id=\"alert\" style=\"float:right;\">Alerts:<a id=\"alertid\" href=\"/DownloadFile?paramType=downloadfile:/var/log/oserrors\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"></a><br><INPUT TYPE=\"BUTTON\" style=\"color:black\" VALUE=\"Dismiss\" ONCLICK=\"decision('Dismiss Alerts?', '/ParamSubmit?alertdismiss=true')\">".replaceAll("\\$", "_"));
                                        } else {
                                            tempBuf = "";
                                        }

                                    } else {
                                        tempBuf = "";
                                    }

                                } else {

                                    tempBuf = "";
                                }
                            } catch (Exception e) {
                                tempBuf = "";
                            }
                        } else {
                            tempBuf = "";
                        }

                    } catch (Exception ex) {
                        // This catch only logs, so tempBuf keeps the value it had and the line can
                        // print with the marker still in it. Failures inside the inner try blank
                        // the line instead.
                        System.out.println("Failed to read /var/log/oserrors: " + ex);
                    }

                }

                // Desktop alert box: the same existence, timestamp and hash checks as
                // ##MOBILEALERTS##, but the latest log lines are shown in a span inside the icon
                // link.
                if (tempBuf.contains("##ALERTS##")) {
                    errorMsg = "Setting alerts...";

                    String alertContents = "";

                    try {
                        File oserrors = new File("/var/log/oserrors");

                        if (oserrors.exists() && oserrors.lastModified() > globals.getLastAlertDismissTime()) {
                            try {
                                //What has the file been modified to? is it the same as the last time dismissed?
                                FileInputStream in = new FileInputStream(oserrors);
                                byte[] buf = new byte[1024];
                                int b;
                                MessageDigest md = MessageDigest.getInstance("MD5");
                                do {
                                    b = in.read(buf);
                                    if (b > 0) {
                                        md.update(buf, 0, b);
                                    }
                                } while (b != -1);
                                in.close();
                                byte[] digest = md.digest();
                                String currentBuffer = "";
                                for (int j = 0; j < digest.length; j++) {
                                    currentBuffer = currentBuffer + Integer.toString((digest[j] & 0xff) + 0x100, 16).substring(1);
                                }

                                if (!currentBuffer.equals(globals.getLastAlertDismiss())) {

                                    String[] results = SystemCall.runWithStdIO("tail -12 /var/log/oserrors", null, null);

                                    if (results.length > 0) {
                                        int ix = 0;
                                        boolean onlyEmpties = true;
                                        for (int x = 0; x < results.length; x++) {
                                            if (results[x] != null) {
                                                String line = results[x].replaceAll("\r", "<br>");
                                                line = line.replaceAll("\n", "<br>");
                                                alertContents += line + "<br>";

                                                if (onlyEmpties && !line.trim().isEmpty()) {
                                                    onlyEmpties = false;
                                                }
                                                
                                                if (ix > 10) {
                                                    alertContents += "More... Click Alert Icon to Download";
                                                    break;
                                                } else {
                                                    ix++;
                                                }
                                            }
                                        }

                                        if (!onlyEmpties) {
                                            // The '$' replacement covers the alert text as well,
                                            // so any '$' in a log line is shown as '_' rather than
                                            // handed to the translation step.
                                            tempBuf = tempBuf.replace("##ALERTS##", ("<div id=\"alert\">Alerts:<a id=\"alertid\" href=\"/DownloadFile?paramType=downloadfile:/var/log/oserrors\" style=\"width:25px; height:25px\"><img src=\"Alert.png\" style=\"height:25px; width:25px\"><span><center><b>LATEST ALERTS:</b></center><br>" + alertContents + "</span></a><br><INPUT TYPE=\"BUTTON\" style=\"color:black\" VALUE=\"Dismiss\" ONCLICK=\"decision('Dismiss Alerts?', '/ParamSubmit?alertdismiss=true')\">").replaceAll("\\$", "_"));
                                        } else {
                                            tempBuf = "";
                                        }
                                    } else {
                                        tempBuf = "";
                                    }

                                } else {

                                    tempBuf = "";
                                }
                            } catch (Exception e) {
                                tempBuf = "";
                            }
                        } else {
                            tempBuf = "";
                        }

                    } catch (Exception ex) {
                        System.out.println("Failed to read /var/log/oserrors: " + ex);
                    }

                }

                if (tempBuf.contains("##CURRENTHEADER##")) {
                    errorMsg = "Setting current header...";
                    // curPage is inserted before the '$' step, so a '$' pair in it would be
                    // translated further down.
                    tempBuf = tempBuf.replace("##CURRENTHEADER##", curPage);
                }

                if (tempBuf.contains("##REFRESHTIME##")) {
                    errorMsg = "Setting refreshtime...";

                    // With noRefresh the whole line is dropped; otherwise the marker becomes a
                    // fixed 30.
                    if(noRefresh)
                         tempBuf = "";                    
                    else
                        tempBuf = tempBuf.replace("##REFRESHTIME##", "30");
                }

                // Expects one $key$ pair with text on both sides; the middle token is passed to
                // globals.translate. Example: "<b>$Status$</b>" becomes "<b>" +
                // translate("Status") + "</b>". Only the first three tokens are copied back into
                // the line.
                if (tempBuf.contains("$")) {

                    StringTokenizer stringTok = new StringTokenizer(tempBuf, "$");

                    String tokBuf = stringTok.nextToken();
                    tokBuf += globals.translate(stringTok.nextToken());

                    tokBuf += stringTok.nextToken();

                    tempBuf = tokBuf;

                }

                // The line is blanked for client sessions and for full-access users, so it shows
                // only to limited-access users outside a client session.
                if (tempBuf.contains("Full Access")) {
                    errorMsg = "Full access line..." + tempBuf;

                    if (!clientSession) {
                        if (fullAccess) {
                            tempBuf = "";
                        } else {
                            tempBuf = tempBuf.replace("$Full Access$", "Full Access");
                        }
                    } else if (clientSession) {
                        tempBuf = "";
                    }
                }

                if (tempBuf.contains("Copyright 2017, Kinemetrics")) {
                    errorMsg = "Setting copyright...";
                    //Replace the year in the HTML template with the configured copyright year
                    tempBuf = tempBuf.replace("Copyright 2017, Kinemetrics", "Copyright " + globals.getCopyRightYear() + ", Kinemetrics");
                }

                // paramContents is inserted after the '$' step, so any '$' in it is printed as is,
                // but the marker checks below still run over the inserted text.
                if (tempBuf.contains("##CONTENT##")) {
                    errorMsg = "Setting content...";
                    tempBuf = tempBuf.replace("##CONTENT##", paramContents);
                }

                //if the unit isn't an obsidian then remove the line from the html page
                if (tempBuf.contains("##OBSIDIANONLY##")) {
                    errorMsg = "Setting obsidian only...";

                    // Exact match on the configured unit type; a matching line keeps its text with
                    // the marker turned into a space, and any other unit type blanks it.
                    if (!unitType.equals("Obsidian")) {
                        tempBuf = "";
                    } else {
                        tempBuf = tempBuf.replace("##OBSIDIANONLY##", " ");
                    }
                }

                //If the unit has been power cycled then show this line, otherwise remove it
                if (tempBuf.contains("##PCONONLY##")) {
                    // hardware.cfg under the Rock directory is read afresh for each line that
                    // carries this marker; only a PowerCycled value of exactly "true" keeps the
                    // line.
                    ConfigFile hardwareConfigFile = new ConfigFile(globals.getRockDir() + "config/hardware.cfg");
                    hardwareConfigFile.read();

                    String powerCycledVal = hardwareConfigFile.getValue("PowerCycled", "false");

                    if (powerCycledVal.equals("true")) {
                        tempBuf = tempBuf.replace("##PCONONLY##", " ");
                    } else {
                        tempBuf = "";
                    }
                }

                if (tempBuf.contains("##PEBBLEONLY##")) {
                    errorMsg = "Checking pebble only...";
                    // Same rule as ##OBSIDIANONLY##, applied to a different unit type value.
                    if (!unitType.equals("Pebble")) {
                        tempBuf = "";
                    } else {
                        tempBuf = tempBuf.replace("##PEBBLEONLY##", " ");
                    }
                }

                if (tempBuf.contains("##LA##")) {
                    // A line is kept when the user has full access and the config is unlocked, or
                    // in any case when it also holds ##CL##; otherwise it is blanked. Both markers
                    // are then turned into spaces on kept lines.
                    if (fullAccess == true && on == false) {
                        tempBuf = tempBuf.replace("##LA##", " ");
                    } else if (tempBuf.contains("##CL##")) {
                        tempBuf = tempBuf.replace("##LA##", " ");
                    } else {
                        tempBuf = "";
                    }
                    tempBuf = tempBuf.replace("##CL##", " ");
                }
                
                // Shown only after configPageON has been called; the marker itself becomes a
                // space.
                if (tempBuf.contains("##CONFIG##")) {
                    errorMsg = "Setting config...";
                    if (configPage) {
                        tempBuf = tempBuf.replace("##CONFIG##", " ");
                    } else {
                        tempBuf = "";
                    }
                }
                
                

                // Blanked lines are still printed, so they appear as empty lines in the output.
                pw.println(tempBuf);

                tempBuf = br1.readLine();

            }

            // The reader is closed on the normal path as well; the false return value does not
            // depend on the template's content.
            br1.close();

            return false;

        } catch (Exception e) {

            // Logs the last step message so the point of failure is visible, then closes the
            // reader if it was opened and rethrows the same exception so the caller still sees the
            // failure.
            System.out.println("Exception in Tempalte Loader: " + e + " Error Point: " + errorMsg);

            // The template may not have been opened yet
            if (br1 != null) {
                br1.close();
            }

            throw e;
        }


    }
}
