package kmi.utilities;

/**
 * <code>ExtractFileDetails</code> stores two items of information about a
 * data file: its latest time and its size in bytes.
 *
 */
class ExtractFileDetails
{
   /**
    * Both values are set only by the constructor. Nothing in this class changes them afterwards.
    */
   long _latestTime;
   long _fileSize;

   /**
    * Constructs a <code>ExtractFileDetails</code> object using the given
    * latest time and file size values.
    * @param latestTime the latest time for the data file
    * @param fileSize the size of the file
    */
   ExtractFileDetails(long latestTime, long fileSize)
   {
      _latestTime = latestTime;
      _fileSize = fileSize;
   }

   /**
    * Returns the latest time.
    * @return the latest time for the data file
    */
   long latestTime()
   {
      return _latestTime;
   }

   /**
    * Returns the file size.
    * @return the size of the file
    */
   long fileSize()
   {
      return _fileSize;
   }
}
