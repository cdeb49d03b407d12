package kmi.altus;

/**
 * Receives the packets that AltusPacketRouter hands on.
 */
public interface AltusPacketHandler
{
	/** True if this handler takes packets like p. */
	boolean canHandle(AltusPacket p);

	/** Handles p; true if it was used. */
	boolean handle(AltusPacket p);
}
