/*
 * Replacement for com.oroinc.net.ftp.FTP (ORO NetComponents, which no registry serves): the
 * file type constant its callers use, taken from commons-net.
 */
package com.oroinc.net.ftp;

public final class FTP
{
  public static final int BINARY_FILE_TYPE = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;

  private FTP()
  {
  }
}
