/*
 * Abstract MIDlet base with empty startApp and destroyApp, so subclasses override only what they
 * need.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet
{
	public void startApp() throws MIDletStateChangeException
	{
	}

	public void destroyApp( boolean unconditional ) throws MIDletStateChangeException
	{
	}
}
