/*
 * Replacement for com.oroinc.net.ftp.FTPClient (ORO NetComponents, which no registry serves).
 * It hands every call on to its successor, commons-net's FTPClient.
 */
package com.oroinc.net.ftp;

public class FTPClient extends org.apache.commons.net.ftp.FTPClient
{
}
