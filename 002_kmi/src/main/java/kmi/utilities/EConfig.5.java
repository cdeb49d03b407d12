package kmi.utilities;

import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JOptionPane;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class EConfig {
    public static class EConfigFrame implements ActionListener {

        /*
         * Class for loading econfig data from configuration database.  Uses local config file EConfigs.cfg for parameters.
         */
        public class loadConfig extends Thread {
            String linuxVer;
            String rhVer;
            String linuxUpdateVersion;
            String macAddr;
            String hwID;
            String hwIDExtended;

            // Reads the board info file from the unit and records each board in the config database.

            public boolean getBoardInfo(ConfigFile configFile) {
                boolean allBoardInfoFound = true;
                String tempLine;
                boolean briFound = false;
                Vector kmiboardinfo = new Vector();
                try {
                    // Cleared before the command is sent so output from an earlier command is not
                    // mistaken for this reply.
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "ls /data/kmitest/");
                    long time = System.currentTimeMillis() / 1000;
                    long lastTime = time;
                    // Time is truncated to whole seconds, so the window runs about 5 to 6 seconds
                    // depending on where in the second it starts. A match does not end the wait
                    // early.
                    while(System.currentTimeMillis()/1000 <= time + 5) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            // The matching line stays in responseVec when the scan breaks, so
                            // briFound stays true for the rest of the window.
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("kmiboardinfo.txt")) {
                                    briFound = true;
                                    break;
                                }
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!briFound) {
                        postAppMsg("No board import file found.");
                        return false;
                    }

                    // Read only after the board file is confirmed present, since DataBaseDir is
                    // needed for every path below.
                    ConfigFile eConfig = new ConfigFile("EConfigs.cfg");
                    try {
                        eConfig.read();
                    } catch (Exception e) {
                        postAppMsg("Error reading EConfig cfg file.  Please check file.");
                        return false;
                    }
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmiboardinfo.txt");
                    time = System.currentTimeMillis() / 1000;
                    lastTime = time;
                    // Output is collected for a fixed window of about 4 seconds. Lines arriving
                    // after it are not parsed.
                    while(System.currentTimeMillis()/1000 <= time + 4) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                kmiboardinfo.add("" + responseVec.elementAt(0));
                                responseVec.removeElementAt(0);
                            }
                        }
                    }

                    // Each entry is the prefix of the keys in the board file, e.g.
                    // "MainBoard_BoardSerialNo=".
                    String [] bTypes = {"MainBoard", "Processor", "FrontPanel", "SDGPS", "SensorInterface1", "SensorInterface2", "SensorInterface3"};
                    String [] bPartNumbers = {"114260-PL", "811473", "114250-PL", "114255-PL", "114265-PL", "114265-PL", "114265-PL"};
                    for(int i = 0; i < bTypes.length; i++) {
                        String boardType = "";
                        String boardPartNumber = "";
                        String boardState = "";
                        // Null rather than "" marks a serial number key that never appeared in the
                        // file. The other fields default to "".
                        String boardSN = null;
                        String boardDash = "";
                        String boardRev = "";
                        String boardPLRev = "";
                        String boardTestDate = "";
                        String bTypeCompare = bTypes[i];
                        // Every line is scanned, so if a key appears twice the last value wins.
                        for(int j = 0; j < kmiboardinfo.size(); j++) {
                            tempLine = "" + kmiboardinfo.elementAt(j);
                            // Each substring offset equals the length of the key suffix it strips,
                            // so a key rename needs a matching number. "_BoardType=" is 11
                            // characters, so "MainBoard_BoardType=X" yields "X" from index 9 + 11
                            // = 20.
                            if(tempLine.startsWith(bTypeCompare + "_BoardType="))
                                boardType = "" + tempLine.substring(bTypeCompare.length() + 11);

                            // 13 is the length of "_BoardPartNo=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardPartNo="))
                                boardPartNumber = "" + tempLine.substring(bTypeCompare.length() + 13);

                            // 12 is the length of "_BoardState=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardState="))
                                boardState = "" + tempLine.substring(bTypeCompare.length() + 12);

                            // 15 is the length of "_BoardSerialNo=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardSerialNo="))
                                boardSN = "" + tempLine.substring(bTypeCompare.length() + 15);

                            // 17 is the length of "_BoardDashNumber=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardDashNumber="))
                                boardDash = "" + tempLine.substring(bTypeCompare.length() + 17);

                            // 10 is the length of "_BoardRev=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardRev="))
                                boardRev = "" + tempLine.substring(bTypeCompare.length() + 10);

                            // 12 is the length of "_BoardPLRev=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardPLRev="))
                                boardPLRev = "" + tempLine.substring(bTypeCompare.length() + 12);

                            // 15 is the length of "_BoardTestDate=".
                            if(tempLine.startsWith(bTypeCompare + "_BoardTestDate="))
                                boardTestDate = "" + tempLine.substring(bTypeCompare.length() + 15);

                        }
                        // The else-if chain reports only the first missing field for each board
                        // and skips that board.
                        if(boardSN == null) {
                            postAppMsg("Failed to read board serial number.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(boardType.equals("")) {
                            postAppMsg("Failed to read board type.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(boardPartNumber.equals("")) {
                            postAppMsg("Failed to read board part number.  Empty.");
                            allBoardInfoFound = false;
                        }
                        else if(!isPlainFileName(boardPartNumber) || !isPlainFileName(boardSN)) {
                            postAppMsg("Invalid board part number or serial number: " + boardPartNumber + ", " + boardSN);
                            allBoardInfoFound = false;
                        }
                        else {
                            postAppMsg("Processing imported board type " + boardType + ",  board serial number " + boardSN + "  Board part number " + boardPartNumber);
                            File Inpro = new File(eConfig.getValue("DataBaseDir") + "\\Boards\\" + boardPartNumber + "\\InProcess\\" + boardSN + ".cfg");
                            // A board already in InProcess counts as a failure. A board found only
                            // in Shipped asks the user whether to overwrite.
                            if(Inpro.exists()) {
                                postAppMsg("Board type: " + boardType + " with serial number: " + boardSN + " already exists in INPROCESS database.  Please correct.");
                                allBoardInfoFound = false;
                            } else {
                                //Then check to see if this board exists in the shipped board directory
                                File Ship = new File(eConfig.getValue("DataBaseDir") + "\\Boards\\" + boardPartNumber + "\\Shipped\\" + boardSN + ".cfg");
                                if(Ship.exists()){
                                    // 0 is YES_OPTION. Answering No skips the board without
                                    // clearing allBoardInfoFound.
                                    if(JOptionPane.showConfirmDialog(null, boardType + " board for serial number " + boardSN + " already exists in database.  Overwrite?", "Board Duplicate", JOptionPane.YES_NO_OPTION) == 0) {
                                        ConfigFile cf = new ConfigFile(eConfig.getValue("DataBaseDir") + "\\Boards\\"  + boardPartNumber + "\\InProcess\\" + boardSN + ".cfg");
                                        cf.setValue("BoardType", boardType);
                                        cf.setValue("BoardSerialNo", boardSN);
                                        cf.setValue("BoardPartNo", boardPartNumber);
                                        cf.setValue("BoardDashNumber", boardDash);
                                        cf.setValue("BoardRev", boardRev);
                                        cf.setValue("BoardPLRev", boardPLRev);
                                        cf.setValue("BoardState", boardState);
                                        cf.setValue("BoardTestDate", boardTestDate);

                                        // Compares against the board type value read from the
                                        // file, not the bTypes key. A type not listed here updates
                                        // the InProcess file only and leaves configFile untouched.
                                        if(boardType.equals("Main Board"))
                                            configFile.setValue("CarrierSerialNo", boardSN);
                                        else if(boardType.equals("Front Panel"))
                                            configFile.setValue("FrontPanelSerialNo", boardSN);
                                        else if(boardType.equals("SD/GPS"))
                                            configFile.setValue("SDSerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface1"))
                                            configFile.setValue("SensorInterface1SerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface2"))
                                            configFile.setValue("SensorInterface2SerialNo", boardSN);
                                        else if(boardType.equals("SensorInterface3"))
                                            configFile.setValue("SensorInterface3SerialNo", boardSN);
                                        else if(boardType.equals("Processor"))
                                            configFile.setValue("CPUBoardSerialNo", boardSN);
                                    }
                                }else{
                                    ConfigFile cf = new ConfigFile(eConfig.getValue("DataBaseDir") + "\\Boards\\"  + boardPartNumber + "\\InProcess\\" + boardSN + ".cfg");
                                    cf.setValue("BoardType", boardType);
                                    cf.setValue("BoardSerialNo", boardSN);
                                    cf.setValue("BoardPartNo", boardPartNumber);
                                    cf.setValue("BoardDashNumber", boardDash);
                                    cf.setValue("BoardRev", boardRev);
                                    cf.setValue("BoardPLRev", boardPLRev);
                                    cf.setValue("BoardState", boardState);
                                    cf.setValue("BoardTestDate", boardTestDate);

                                    if(boardType.equals("Main Board"))
                                        configFile.setValue("CarrierSerialNo", boardSN);
                                    else if(boardType.equals("Front Panel"))
                                        configFile.setValue("FrontPanelSerialNo", boardSN);
                                    else if(boardType.equals("SD/GPS"))
                                        configFile.setValue("SDSerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface1"))
                                        configFile.setValue("SensorInterface1SerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface2"))
                                        configFile.setValue("SensorInterface2SerialNo", boardSN);
                                    else if(boardType.equals("SensorInterface3"))
                                        configFile.setValue("SensorInterface3SerialNo", boardSN);
                                    else if(boardType.equals("Processor"))
                                        configFile.setValue("CPUBoardSerialNo", boardSN);
                                }


                            }

                        }
                    }
                    // Duplicates declined by the user do not make this false. Only missing,
                    // invalid or InProcess-duplicate boards do.
                    if(allBoardInfoFound) {
                        postAppMsg("All board information properly imported. ");
                    }
                    else {
                        postAppMsg("Failed to read all board information.");
                    }
                    return allBoardInfoFound;
                } catch (Exception e) {

                    postAppMsg("Error reading board information: " + e);
                    return false;
                }
            }

            // Returns true if the name is a single path component.

            private boolean isPlainFileName(String name) {
                // getName() returns only the last path component, so any name with a separator
                // differs from it and is rejected. "." and ".." are single components but name a
                // directory, so they are rejected explicitly.
                return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
            }

            // Retrieves the MainBoard and combined linux versions

            public void getLinuxVersions(int maxWaitTime){
                // Reset first so a failed read leaves null rather than a stale value.
                linuxVer = null; linuxUpdateVersion = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "versions");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + maxWaitTime) {
                        // Resends the command every 3 seconds. The loop always runs the full
                        // maxWaitTime, and later replies overwrite earlier values.
                        if((System.currentTimeMillis()/1000 >= lastTime + 3)) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "versions");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KMI Etna2 Arm Filesystem")) {
                                    // Assumes the marker starts the line. The marker is 24
                                    // characters, so index 25 also skips one separator character
                                    // before the version.
                                    linuxVer = tempLine.substring(25).trim();
                                }else if(tempLine.contains("KMI Etna2 Update")) {
                                    // 16 is the length of "KMI Etna2 Update". The else-if means a
                                    // line holding both markers sets only linuxVer.
                                    linuxUpdateVersion = tempLine.substring(16).trim();
                                }
                                responseVec.removeElementAt(0);

                            }
                        }
                    }
                    // Success depends only on linuxVer. linuxUpdateVersion may still be null.
                    if(linuxVer != null) {
                        postAppMsg("Versions received.");
                    }
                    else {
                        postAppMsg("Failed to read version information.");
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read version information: " + e);
                }
            }

            // Retrieves RH firmware and combined linux versions

            public void getVersions(int maxWaitTime){
                linuxVer = null;
                rhVer = null; linuxUpdateVersion = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "versions");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + maxWaitTime) {
                        if(System.currentTimeMillis()/1000 >= lastTime + 3) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "versions");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KMI Etna2 Arm Filesystem")) {
                                    linuxVer = tempLine.substring(25).trim();
                                }
                                else if(tempLine.contains("KMI Rockhound")) {
                                    // 13 is the length of "KMI Rockhound".
                                    rhVer = tempLine.substring(13).trim();
                                }
                                else if(tempLine.contains("KMI Etna2 Update")) {
                                    linuxUpdateVersion = tempLine.substring(16).trim();
                                }
                                responseVec.removeElementAt(0);

                            }
                        }
                    }
                    // Both the Linux and firmware versions must arrive. The update version is not
                    // required.
                    if(linuxVer != null && rhVer != null) {
                        postAppMsg("Versions received.");
                    }
                    else {
                        postAppMsg("Failed to read version information.");
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read version information: " + e);
                }
            }

            /**
             * Copies the unit's test log line by line into OptDataBaseDir\tftestlogs. The file is
             * named Unit_<serialNum>_<millis>, so each download creates a new file.
             */
            public boolean getTFTestLog(String serialNum) {

                boolean tfTestLog = true;
                String tempLine;
                boolean tftlFound = false;
                Vector kmiboardinfo = new Vector();
                try {
                    // Check if file exists from Rockhound

                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "ls /data/kmitest/");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 5) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("kmitftestlog.txt")) {
                                    tftlFound = true;
                                    break;
                                }
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!tftlFound) {
                        postAppMsg("No tf test log file found.");
                        return false;
                    }

                    // Get the econfigs file

                    ConfigFile eConfig = new ConfigFile("EConfigs.cfg");
                    try {
                        eConfig.read();
                    } catch (Exception e) {
                        postAppMsg("Error reading EConfig cfg file.  Please check file.");
                        return false;
                    }
                    responseVec.clear();

                    // Download the file

                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmitftestlog.txt");
                    time = System.currentTimeMillis()/1000;
                    lastTime = time;
                    File file = new File(eConfig.getValue("OptDataBaseDir") + "\\tftestlogs\\");
                    if(!file.exists())
                        file.mkdirs();
                    // The millisecond suffix keeps repeated downloads for one serial number from
                    // overwriting each other.
                    File outFile = new File(eConfig.getValue("OptDataBaseDir") + "\\tftestlogs\\" + "Unit_" + serialNum + "_" + System.currentTimeMillis());
                    // Opened before any output arrives, so a download that receives nothing still
                    // leaves an empty file and returns true.
                    BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
                    while(System.currentTimeMillis()/1000 <= time + 4) {
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                out.write("" + responseVec.elementAt(0));
                                out.newLine();
                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    out.close();
                    return true;
                } catch (Exception e) {

                    postAppMsg("Error reading board information: " + e);
                    return false;
                }
            }

            // Gets calibration variables from Etna.
            
            public boolean getINITCalibration() {
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmicalibration.txt");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    boolean getCalibration = false;
                    StringTokenizer st;
                    ConfigFile cf = new ConfigFile("/Temp/calibrationextras.cfg");
                    while(System.currentTimeMillis()/1000 <= time + 10) {
                        // Resends the request every 3 seconds only until the first calibration
                        // line arrives.
                        if((System.currentTimeMillis()/1000 >= lastTime + 3) && !getCalibration) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /data/kmitest/kmicalibration.txt");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);
                                // startsWith also matches longer keys with this prefix. The full
                                // text before the first "=" becomes the key.
                                if(tempLine.startsWith("DACScaleFactor")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    // "DACOffset=12" stores key "DACOffset" with value "12". A
                                    // value containing "=" keeps only the part up to the next "=".
                                    // A line with nothing after "=" throws and the method returns
                                    // false.
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("DACOffset")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("ADCScaleFactor")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }
                                if(tempLine.startsWith("ISysCorr")) {
                                    st = new StringTokenizer(tempLine, "=");
                                    cf.setValue(st.nextToken(), st.nextToken());
                                    getCalibration = true;
                                }

                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                    if(!getCalibration)
                        return false;
                } catch (Exception e) {
                    postAppMsg("Failed to read calibration values...: " + e);
                    return false;
                }
                return true;
            }

            /**
             * Appends "key=value" entries to the caller's vector without clearing it. Returns true
             * after the 10-second window even if nothing was added. Only an exception returns
             * false.
             */
            public boolean getCalibrationExtras(Vector calibrationExtras) {
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /usr/rock/SMARTSDist/calibrationextras.cfg");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    boolean getCalibration = false;
                    StringTokenizer st;
                    while(System.currentTimeMillis()/1000 <= time + 10) {
                        if((System.currentTimeMillis()/1000 >= lastTime + 3) && !getCalibration) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /usr/rock/SMARTSDist/calibrationextras.cfg");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            while(!responseVec.isEmpty()) {
                                tempLine = "" + responseVec.elementAt(0);

                                st = new StringTokenizer(tempLine, "=");

                                // Comment lines starting with ";" or "#" are skipped. So are lines
                                // that do not split into exactly two tokens, such as "a=" or
                                // "a=b=c". StringTokenizer merges repeated delimiters, so "a==b"
                                // is stored as "a=b".
                                if(!tempLine.startsWith(";") && !tempLine.startsWith("#") && st.countTokens() == 2) {
                                    calibrationExtras.add(st.nextToken() + "=" + st.nextToken());
                                    getCalibration = true;
                                }

                                responseVec.removeElementAt(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    postAppMsg("Failed to read calibration values...: " + e);
                    return false;
                }
                return true;
            }

            // Retrieves the hardware ID from the processor

            public void getHWId(){
                hwID = null;
                hwIDExtended = null;
                String tempLine;
                try {
                    responseVec.clear();
                    writeOut(mbCon.getOutputStream(), "cat /proc/kmiuid");
                    long time = System.currentTimeMillis()/1000;
                    long lastTime = time;
                    while(System.currentTimeMillis()/1000 <= time + 30) {
                        if(System.currentTimeMillis()/1000 >= lastTime + 5) {
                            lastTime = System.currentTimeMillis()/1000;
                            writeOut(mbCon.getOutputStream(), "cat /proc/kmiuid");
                        }
                        if(responseVec.isEmpty()) {
                            Misc.sleep(500);
                        }
                        else {
                            // Stop at the first line that yields an ID
                            while(!responseVec.isEmpty() && hwIDExtended == null) {
                                tempLine = "" + responseVec.elementAt(0);
                                if(tempLine.contains("KUID=")) {
                                    hwID = tempLine.substring("KUID=".length()).trim();
                                    hwIDExtended = hwID;
                                    // Left-pads to 12 characters so the pair slicing below always
                                    // has six pairs, e.g. "1A2B3C" becomes "0000001A2B3C". hwID
                                    // keeps the unpadded value.
                                    while(hwIDExtended.length()< 12){
                                        hwIDExtended = '0' + hwIDExtended;
                                    }
                                }
                                responseVec.removeElementAt(0);
                            }

                            if(hwIDExtended != null) {
                                postAppMsg("HW ID: " + hwIDExtended);
                                //Now convert to MAC address.
                                macAddr = hwIDExtended.substring(10, 12) + hwIDExtended.substring(8, 10) + hwIDExtended.substring(6, 8) + hwIDExtended.substring(4, 6) + hwIDExtended.substring(2, 4) + hwIDExtended.substring(0, 2);
                                postAppMsg("MAC addr: " + macAddr);
                                // Returns as soon as an ID is found, so the failure message below
                                // appears only after the full 30 seconds pass without one.
                                return;
                            }
                        }
                    }
                    postAppMsg("Failed to read hardware ID");
                } catch (Exception e) {
                    postAppMsg("Failed to read SN or IP: " + e);
                }
            }
        }
    }
}
