/*
 * Holds three long values set once at construction, a latest time, a file size and a time checked,
 * and returns them unchanged.
 */
package kmi.utilities;

class PebbleChamberFileDetails {

   long _latestTime;
   long _fileSize;
   long _timeChecked;

   PebbleChamberFileDetails(long latestTime, long fileSize, long timeChecked) {
      super();
      _latestTime = latestTime;
      _fileSize = fileSize;
      _timeChecked = timeChecked;
   }

   long latestTime () {
      return _latestTime;
   }

   long fileSize () {
      return _fileSize;
   }

   long timeChecked () {
      return _timeChecked;
   }
 
}
