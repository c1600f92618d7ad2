/*
 * The MIDlet the phone starts. It sets up AppData from the application properties, shows a
 * Canvas that AppData paints, turns key presses into the codes handleKey reads, and ticks the
 * screen from its own thread: a link left in AppData.pendingUrl goes to platformRequest, and the
 * MIDlet ends when handleKey reports the screen finished.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GloftBVB extends MIDlet implements Runnable
{
	public static GloftBVB midlet;

	/**
	 * The last key pressed as a handleKey code, 0 when none came since the last tick.
	 */
	private volatile int pendingKey;
	private Canvas canvas;

	protected void startApp()
	{
		// startApp runs again when a paused MIDlet resumes; the screen and its thread go on as they are.
		if ( canvas != null ) return;
		midlet = this;
		AppData.initialize();
		if ( AppData.active ) AppData.startScreen( getAppProperty( "MIDlet-Name" ) );

		canvas = new Canvas()
		{
			protected void paint( Graphics p_G )
			{
				AppData.paint( p_G );
			}

			protected void keyPressed( int p_KeyCode )
			{
				pendingKey = toHandleKey( this, p_KeyCode );
			}
		};
		canvas.setFullScreenMode( true );
		Display.getDisplay( this ).setCurrent( canvas );
		new Thread( this ).start();
	}

	/**
	 * Digits 0 to 9 give 1 to 10, the soft keys Fire 25 and Back 26, and the game actions Up 21,
	 * Down 32, Left 23, Right 24 and Fire 25; any other key gives 0.
	 */
	private static int toHandleKey( Canvas p_Canvas, int p_KeyCode )
	{
		if ( p_KeyCode >= Canvas.KEY_NUM0 && p_KeyCode <= Canvas.KEY_NUM9 ) return p_KeyCode - Canvas.KEY_NUM0 + 1;
		if ( p_KeyCode == -6 ) return 25;
		if ( p_KeyCode == -7 ) return 26;

		switch ( p_Canvas.getGameAction( p_KeyCode ) )
		{
			case Canvas.UP: return 21;
			case Canvas.DOWN: return 32;
			case Canvas.LEFT: return 23;
			case Canvas.RIGHT: return 24;
			case Canvas.FIRE: return 25;
		}
		return 0;
	}

	public void run()
	{
		while ( true )
		{
			int key = pendingKey;
			pendingKey = 0;
			if ( AppData.handleKey( key ) ) break;

			canvas.repaint();
			canvas.serviceRepaints();

			if ( AppData.pendingUrl != null )
			{
				try
				{
					platformRequest( AppData.pendingUrl );
				}
				catch ( Exception e )
				{
				}
				AppData.pendingUrl = null;
			}

			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
			}
		}
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean p_Unconditional )
	{
	}
}
