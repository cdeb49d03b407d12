/*
 * Bundles a latest time, a file size and a time-checked value, all longs set by the constructor
 * and returned by matching getters.
 */
package kmi.utilities;

class Q8ChamberFileDetails {

  long
    _latestTime
  , _fileSize
  , _timeChecked
  ;

  Q8ChamberFileDetails(long latestTime, long fileSize, long timeChecked) {
    _latestTime  = latestTime;
    _fileSize    = fileSize;
    _timeChecked = timeChecked;
  }

  long latestTime() {
    return _latestTime;
  }

  long fileSize() {
    return _fileSize;
  }

  long timeChecked() {
    return _timeChecked;
  }
}
