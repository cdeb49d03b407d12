/*
 * Replacement for com.oroinc.net.ftp.FTPReply (ORO NetComponents, which no registry serves).
 * It hands on to commons-net's FTPReply.
 */
package com.oroinc.net.ftp;

public final class FTPReply
{
  private FTPReply()
  {
  }

  public static boolean isPositiveCompletion(int reply)
  {
    return org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply);
  }
}
