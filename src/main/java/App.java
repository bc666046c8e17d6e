/*
 * Runs the MIDlet: the constructor builds the shared GameView, and the first startApp starts one
 * worker thread whose run method shows the view and ticks it about every 50 ms until quit is set.
 * The worker then calls destroyApp and notifyDestroyed. pauseApp and later startApp calls only
 * forward hide and show notices to the view while GameView.active is set. The static fields are
 * the state that other classes share with this loop.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends AbstractScreen implements Runnable, CommandListener
{
	public static GameView view;
	public static App instance;
	public static boolean paused;
	public static boolean started;
	public static boolean quit;

	public App()
	{
		super();
		System.gc();
		Thread.yield();
		try
		{
			Thread.sleep( 10 );
		}
		catch( Exception e )
		{
		}
		// Published before the view is built, so static code elsewhere, such as ScoreSubmitter,
		// can reach the MIDlet through App.instance.
		instance = this;
		quit = false;
		paused = false;
		started = false;
		view = new GameView();
		view.initScreen();
		Gfx.playSoundEffect( 0 );
	}

	public final void commandAction( Command c, Displayable d )
	{
	}

	public final void startApp() throws MIDletStateChangeException
	{
		// The platform calls startApp again on every resume, so only the first call may start the
		// loop thread.
		if( !started )
		{
			started = true;

			new Thread( this ).start();
		}
		if( GameView.active )
			view.showNotify();
	}

	public final void pauseApp()
	{
		if( GameView.active )
			view.hideNotify();
	}

	public final void destroyApp( boolean cond ) throws MIDletStateChangeException
	{
		if( GameView.active )
			Gfx.saveRecord();
		// Setting quit only ends the run loop, and that loop then calls destroyApp itself before
		// notifyDestroyed.
		quit = true;
	}

	public final void resetState()
	{
		Gfx.loadSounds();
		Gfx.nextState = 0;
	}

	public final void run()
	{
		resetState();
		view.switchScreen();
		GameView.active = true;
		Display.getDisplay( this ).setCurrent( view );
		paused = false;

		long t1 = System.currentTimeMillis();
		long t0 = System.currentTimeMillis();

		while( !quit )
		{
			if( !paused )
			{
				if( GameView.active )
				{
					view.tick();

					if( !quit )
					{
						// wait until 50 ms have passed since the last frame
						while( t0 <= System.currentTimeMillis() && t0 + 50 > System.currentTimeMillis() )
						{
							Thread.yield();

						}
					}

					// The next frame is timed from the end of the wait, so frames are at least 50
					// ms apart: a 20 ms tick waits about 30 ms. The t0 <= now test ends the wait
					// early if the clock steps backwards.
					t0 = System.currentTimeMillis();
				}
			}

			Thread.yield();

			try
			{
				// The loop also sleeps while paused or inactive, so it never spins at full speed.
				Thread.sleep( 10 );
			}
			catch( Exception e )
			{
			}
		}

		try
		{
			destroyApp( true );
		}
		catch( Exception e )
		{
		}

		notifyDestroyed();
	}
}
