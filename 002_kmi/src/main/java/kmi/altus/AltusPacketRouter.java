package kmi.altus;

import java.util.Vector;

import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

/**
 * Hands each packet of a recorder to the first registered handler that takes it.
 */
public class AltusPacketRouter extends Thread
{
	private AltusRecorder _recorder;
	private StringCallback _activity;
	private Vector _handlers = new Vector();

	/**
	 * @param activity Told of every packet (its type code), may be null.
	 */
	public AltusPacketRouter(AltusRecorder recorder, StringCallback activity)
	{
		_recorder = recorder;
		_activity = activity;
		setDaemon(true);
	}

	public void registerHandler(AltusPacketHandler handler)
	{
		_handlers.add(handler);
	}

	public void run()
	{
		try
		{
			while (!isInterrupted())
			{
				AltusPacket p = _recorder.nextPacket();
				if (_activity != null)
					_activity.handle(Integer.toString(p.getTypeCode()));
				boolean handled = false;
				for (int i = 0; i < _handlers.size() && !handled; i++)
				{
					AltusPacketHandler h = (AltusPacketHandler)_handlers.get(i);
					if (h.canHandle(p))
						handled = h.handle(p);
				}
				if (!handled && _recorder.isDebug())
					UserMsg.debug("AltusPacketRouter: unhandled packet type " + p.getTypeCode());
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
