package kmi.altus;

/**
 * A frame that fails the length or checksum test of AltusPacket.
 */
public class AltusPacketException extends Exception
{
	public AltusPacketException(String msg)
	{
		super(msg);
	}
}
