/*
 * Starts GloftBVB in the headless MicroEmulator with a JAD written for each test, presses keys
 * through the emulator's display access and checks what each job yields: AppData's state through
 * the MIDlet's class loader, the links handed to platformRequest, the record store, and the
 * pixels AppData.paint drew into the emulator's screen image.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.MutableImage;
import org.objectweb.asm.ClassVisitor;

/**
 * Each test builds its own JAD, launches the emulator through start and then works only on the
 * running MIDlet; endMidlet stops that MIDlet afterwards unless the test already ended it, so the
 * next start finds no GloftBVB running.
 */
public class GloftBVBTest
{
	// Key codes of the emulator's default device.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

	/**
	 * Sets every link property the menu reads; the recommend value starts with plain text so the
	 * tests can check that only the part from http on is kept.
	 */
	static final String[] ALL = {
		"URL-SPBK: http://example.com/spbk", "URL-GANG: http://example.com/gang", "URL-ASP3: http://example.com/asp3",
		"URL-WH-DEHO: http://example.com/deho", "URL-WH-RF07: http://example.com/rf07", "URL-WH-DOGZ: http://example.com/dogz", "URL-WH: http://example.com/wh",
		"URL-BS-MMN: http://example.com/mmn", "URL-BS-BBRK: http://example.com/bbrk", "URL-BS-BRBO: http://example.com/brbo", "URL-BS: http://example.com/bs",
		"URL-OPERATOR: http://example.com/operator", "URL-SPORTS: http://example.com/sports",
		"URL-RECOMMEND: Tell them http://example.com/recommend?id=1"
	};
	/**
	 * Marks all three game slots DEL; on its own this leaves no valid item, and with two BS rows
	 * added only slot 4 remains.
	 */
	static final String[] NO_GAMES = { "URL-SPBK: DEL", "URL-GANG: DEL", "URL-ASP3: DEL" };

	/**
	 * Text the emulator puts in a message when platformRequest is called; the listener cuts it off
	 * to keep the bare link.
	 */
	static final String URL_PREFIX = "MIDlet requests that the device handle the following URL: ";
	/**
	 * Filled by the emulator's message thread and read by the tests, so every access locks the
	 * list.
	 */
	static final List<String> urls = new ArrayList<String>();
	/**
	 * One RGB copy of the screen per repaint, in order, so a frame index from frameCount marks a
	 * point in time that later frames can be compared with.
	 */
	static final List<int[]> frames = new ArrayList<int[]>();
	/**
	 * Row stride for pixel, taken from the last painted image.
	 */
	static int screenWidth;

	/**
	 * Runs once for the whole class, so the message listener is registered a single time and
	 * outlives each test's emulator.
	 */
	static
	{
		System.setProperty( "java.awt.headless", "true" );
		Message.addListener( new MessageListener()
		{
			public void showMessage( int p_Level, String p_Title, String p_Text, Throwable p_Throwable )
			{
				// Messages without the prefix are ignored.
				if ( p_Text.startsWith( URL_PREFIX ) ) synchronized ( urls ) { urls.add( p_Text.substring( URL_PREFIX.length() ) ); }
			}
		} );
	}

	MIDlet midlet;
	/**
	 * Loaded through the MIDlet's own class loader so reflection reads the static fields of the
	 * AppData the running MIDlet uses.
	 */
	Class<?> appData;

	/**
	 * Order matters: the lists are cleared before launch, the repaint hook is added after launch,
	 * and AppData is only read once the MIDlet is known to be running.
	 */
	void start( String[]... p_Lines ) throws Exception
	{
		File jad = File.createTempFile( "menu", ".jad" );
		jad.deleteOnExit();
		FileWriter w = new FileWriter( jad );
		w.write( "MIDlet-Name: Test Menu\n" );
		for ( String[] lines : p_Lines ) for ( String line : lines ) w.write( line + "\n" );
		w.close();
		synchronized ( urls ) { urls.clear(); }
		frames.clear();

		// The record store is kept in memory; the MIDlet class and the JAD come from the
		// arguments.
		Headless.main( new String[] { "--rms", "memory", "GloftBVB", "--propertiesjad", jad.getPath() } );
		// The display component is reached through Common's private emulatorContext field, read by
		// reflection.
		Field f = Common.class.getDeclaredField( "emulatorContext" );
		f.setAccessible( true );
		( (EmulatorContext) f.get( MIDletBridge.getMicroEmulator() ) ).getDisplayComponent().addDisplayRepaintListener( new DisplayRepaintListener()
		{
			public void repaintInvoked( MutableImage p_Image )
			{
				int[] rgb = new int[ p_Image.getWidth() * p_Image.getHeight() ];
				p_Image.getRGB( rgb, 0, p_Image.getWidth(), 0, 0, p_Image.getWidth(), p_Image.getHeight() );
				screenWidth = p_Image.getWidth();
				// The listener runs on the emulator's paint thread, hence the lock.
				synchronized ( frames ) { frames.add( rgb ); }
			}
		} );
		midlet = MIDletBridge.getCurrentMIDlet();
		// With no valid item the MIDlet may already be gone here; AppData is then not loaded, and
		// such tests use only ended.
		if ( ended() ) return;
		appData = midlet.getClass().getClassLoader().loadClass( "AppData" );
		// Waits until AppData.state is 1, or the MIDlet has gone.
		waitFor( () -> ended() || (Integer) get( "state" ) == 1 );
		// Two more frames so the screen of state 1 has been painted.
		twoFrames();
	}

	@After
	public void endMidlet() throws Exception
	{
		if ( ended() ) return;
		set( "active", false );
		// Clearing AppData.active is how the tests end the MIDlet; the wait fails after five
		// seconds if it keeps running.
		waitFor( () -> ended() );
	}

	static boolean ended()
	{
		// Once GloftBVB calls notifyDestroyed the emulator makes another MIDlet current, so any
		// other class name means ended.
		return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals( "GloftBVB" );
	}

	static void waitFor( Callable<Boolean> p_Condition ) throws Exception
	{
		// Polls every 5 ms and fails with "timed out" after 5 s; exceptions from the condition are
		// passed on.
		long end = System.currentTimeMillis() + 5000;
		while ( !p_Condition.call() )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 5 );
		}
	}

	Object get( String p_Name ) throws Exception
	{
		// The fields are static, so no receiver object is needed.
		return appData.getField( p_Name ).get( null );
	}

	void set( String p_Name, Object p_Value ) throws Exception
	{
		appData.getField( p_Name ).set( null, p_Value );
	}

	List<Integer> menu() throws Exception
	{
		List<Integer> l = new ArrayList<Integer>();
		// Reads the first itemCount entries of menuItems; entries past that count are left out.
		for ( int i = 0; i < (Integer) get( "itemCount" ); i++ ) l.add( ( (int[]) get( "menuItems" ) )[ i ] );
		return l;
	}

	/**
	 * Presses a key and returns once the MIDlet has taken it and painted twice since.
	 */
	void press( int... p_KeyCodes ) throws Exception
	{
		Field pending = midlet.getClass().getDeclaredField( "pendingKey" );
		pending.setAccessible( true );
		// A character key code is the same number as Canvas.KEY_NUM0 to KEY_NUM9, so '6' is 54 and
		// toHandleKey turns it into 54 - 48 + 1 = 7.
		for ( int code : p_KeyCodes )
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
			// The run loop sets pendingKey back to 0 when it takes the key.
			waitFor( () -> pending.getInt( midlet ) == 0 );
			twoFrames();
		}
	}

	static void twoFrames() throws Exception
	{
		int n = frameCount();
		// Also stops once the MIDlet has ended, because an ended MIDlet paints no more frames.
		waitFor( () -> ended() || frameCount() >= n + 2 );
	}

	static int frameCount()
	{
		synchronized ( frames ) { return frames.size(); }
	}

	static int pixel( int p_Frame, int p_X, int p_Y )
	{
		// The index is y * screenWidth + x; the mask removes the alpha byte so callers compare
		// plain 0xRRGGBB values.
		synchronized ( frames ) { return frames.get( p_Frame )[ p_Y * screenWidth + p_X ] & 0xFFFFFF; }
	}

	static int last()
	{
		return frameCount() - 1;
	}

	/**
	 * Waits for a frame from p_From on with p_Rgb at the pixel; the message box blinks, so it can
	 * take up to a second.
	 */
	static boolean shows( int p_From, int p_X, int p_Y, int p_Rgb ) throws Exception
	{
		long end = System.currentTimeMillis() + 1500;
		// Remembers i across the sleeps, so each frame is checked once while new frames keep
		// arriving for up to 1.5 s.
		for ( int i = p_From; System.currentTimeMillis() < end; Thread.sleep( 5 ) )
			for ( ; i < frameCount(); i++ ) if ( pixel( i, p_X, p_Y ) == p_Rgb ) return true;
		return false;
	}

	static List<String> urlsAfter( int p_Millis ) throws Exception
	{
		// The run loop ticks every 50 ms, so the sleep leaves time for a pending link to reach
		// platformRequest; an empty copy shows that none came in that time.
		Thread.sleep( p_Millis );
		synchronized ( urls ) { return new ArrayList<String>( urls ); }
	}

	/**
	 * The top of the red frame around the selected submenu row: its left edge is the only red at x 23.
	 */
	static int frameTop()
	{
		// Scans the last frame down to y 129 and returns -1 when no red is found.
		for ( int y = 0; y < 130; y++ ) if ( pixel( last(), 23, y ) == 0xFF0000 ) return y;
		return -1;
	}

	@Test
	public void startLoadsThePackStageByStageAndShowsTheFirstItem() throws Exception
	{
		start( ALL );
		assertEquals( 14, get( "introTimer" ) );
		assertEquals( 0, get( "currentItem" ) );
		assertEquals( "the pack is dropped after the last stage", 0, get( "resourceCount" ) );
		boolean bar = false;
		// The bar is only shown while loading, so every frame since launch is searched, not just
		// the last.
		for ( int i = 0; i < frameCount(); i++ ) bar |= pixel( i, 16, 65 ) == 0xFFFFFF && pixel( i, 19, 67 ) == 0xFF0000;
		assertTrue( "a frame shows the progress bar", bar );
		assertEquals( "slot 0's image", 0x40A040, pixel( last(), 65, 27 ) );
		assertEquals( "the Fire soft key", 0x00C000, pixel( last(), 9, 124 ) );
	}

	@Test
	public void menuIsBuiltFromTheApplicationProperties() throws Exception
	{
		start( ALL );
		// Slot 6 is left out here; it appears only with URL-ORANGE.
		assertEquals( Arrays.asList( 0, 1, 2, 3, 4, 5, 7, 8 ), menu() );
		assertEquals( Arrays.asList( "http://example.com/spbk", "http://example.com/gang", "http://example.com/asp3" ), Arrays.asList( (String[]) get( "itemUrls" ) ).subList( 0, 3 ) );
		String[][] sub = (String[][]) get( "subValues" );
		// In each submenu the suffixed properties come first and the bare property last.
		assertEquals( Arrays.asList( "http://example.com/deho", "http://example.com/rf07", "http://example.com/dogz", "http://example.com/wh" ), Arrays.asList( sub[ 0 ] ) );
		assertEquals( Arrays.asList( "http://example.com/mmn", "http://example.com/bbrk", "http://example.com/brbo", "http://example.com/bs" ), Arrays.asList( sub[ 1 ] ) );
		assertEquals( Arrays.asList( "http://example.com/operator", "http://example.com/sports" ), Arrays.asList( sub[ 2 ] ) );
		assertEquals( "the recommend link keeps the text from http on", "http://example.com/recommend?id=1", ( (String[]) get( "itemUrls" ) )[ 7 ] );
	}

	@Test
	public void missingEmptyNoAndDelPropertiesAndARecommendLinkWithoutHttp() throws Exception
	{
		start( new String[] { "URL-SPBK: NO", "URL-GANG: ", "URL-ASP3: DEL", "URL-WH: NO", "URL-BS-MMN: DEL", "URL-SPORTS: http://example.com/sports", "URL-RECOMMEND: example.com/recommend" } );
		assertEquals( "slots 0 and 1 stay without a link, 2 is left out, and so are 3, 4, 7 and 8", Arrays.asList( 0, 1, 5 ), menu() );
		assertNull( ( (String[]) get( "itemUrls" ) )[ 0 ] );
		assertNull( ( (String[]) get( "itemUrls" ) )[ 1 ] );
		// The row for the missing URL-OPERATOR stays null.
		assertEquals( "the submenu row a valid property gives", Arrays.asList( "http://example.com/sports", null ), Arrays.asList( ( (String[][]) get( "subValues" ) )[ 2 ] ) );
		press( FIRE );
		assertFalse( "no message box on an item without a link", shows( 0, 65, 65, 0xFF0000 ) );
		assertEquals( Arrays.asList(), urlsAfter( 300 ) );
	}

	@Test
	public void leftAndRightMoveBetweenItemsAndWrapWhileTheArrowsAnimate() throws Exception
	{
		start( ALL );
		// Frames are counted before the press, so shows only looks at frames painted after it.
		int n = frameCount();
		press( LEFT );
		assertEquals( "Left wraps to the last item before slot 8", 7, get( "currentItem" ) );
		assertTrue( "the pressed left arrow", shows( n, 6, 65, 0xFFFF00 ) );
		press( RIGHT );
		assertEquals( "Right at once after Left moves right, stepping over slot 8", 0, get( "currentItem" ) );
		// '6' gives code 7, which moves right like Right.
		press( '6' );
		assertEquals( 1, get( "currentItem" ) );
		n = frameCount();
		press( '4' );
		assertEquals( 0, get( "currentItem" ) );
		// The search starts four frames after the press, which skips the frames where the arrow
		// still shows as pressed.
		assertTrue( "the arrow is released again", shows( n + 4, 6, 65, 0xFFFFFF ) );
	}

	@Test
	public void upAndDownMoveTheFrameOverTheRowsWhoseTextsWrap() throws Exception
	{
		start( ALL );
		// From slot 0, Left wraps to 7, and a second Left goes to 5 because slot 6 is not in the
		// menu.
		press( LEFT, LEFT );
		assertEquals( 5, get( "currentItem" ) );
		int top = frameTop();
		press( DOWN );
		assertEquals( 1, get( "selectedRow" ) );
		assertTrue( "the frame moved down", frameTop() > top );
		// '8' gives code 9, which acts here like Down; '2' below gives code 3, which acts like Up.
		press( '8' );
		assertEquals( "the last row stays selected", 1, get( "selectedRow" ) );
		press( UP );
		assertEquals( 0, get( "selectedRow" ) );
		assertEquals( top, frameTop() );
		press( '2' );
		assertEquals( 0, get( "selectedRow" ) );
		// No white pixel right of x 107 shows that the wrapped row texts stay inside the frame.
		for ( int x = 108; x < 116; x++ ) for ( int y = 20; y < 120; y++ ) assertNotEquals( "row text past the frame at " + x + "," + y, 0xFFFFFF, pixel( last(), x, y ) );
		// A row whose first word is already wider than the rows' 66 pixels.
		byte[] text = (byte[]) get( "textData" );
		// Index + 8 is the space after "Operator", so the two words become one word; the array is
		// changed in place and picked up at the next paint.
		text[ new String( text, "ISO-8859-1" ).indexOf( "Operator portal" ) + 8 ] = 'x';
		twoFrames();
		// An unchanged frame top shows paint still gets through every row.
		assertEquals( "paint gets past the rows", top, frameTop() );
	}

	@Test
	public void aSubmenuWithRowsMissingResolvesItsRowsThroughSubIndices() throws Exception
	{
		start( NO_GAMES, new String[] { "URL-BS-BBRK: http://example.com/bbrk", "URL-BS: http://example.com/bs" } );
		assertEquals( Arrays.asList( 4 ), menu() );
		// subIndices maps submenu row 0 to row 1 (BBRK) and row 1 to row 3 (BS).
		assertEquals( 1, ( (int[][]) get( "subIndices" ) )[ 1 ][ 0 ] );
		assertEquals( 3, ( (int[][]) get( "subIndices" ) )[ 1 ][ 1 ] );
		boolean fourthRowImage = false;
		for ( int y = 20; y < 130; y++ ) fourthRowImage |= pixel( last(), 30, y ) == 0xA0A0A0;
		assertTrue( "the second row shows the fourth row's image", fourthRowImage );
		// '8' selects the second row and '5' (code 6) opens that row's link.
		press( '8', '5' );
		assertEquals( Arrays.asList( "http://example.com/bs" ), urlsAfter( 300 ) );
	}

	@Test
	public void fireOnAnItemHandsItsLinkToThePhone() throws Exception
	{
		start( ALL );
		press( FIRE );
		assertEquals( Arrays.asList( "http://example.com/spbk" ), urlsAfter( 300 ) );
		// The run loop sets pendingUrl back to null after platformRequest.
		assertNull( "the start clears the link", get( "pendingUrl" ) );
	}

	@Test
	public void recommendSendsUpTo19DigitsAsLetters() throws Exception
	{
		start( ALL );
		// Left goes to slot 7; the left soft key gives 25 like Fire and opens number entry, which
		// is slot 8.
		press( LEFT, SOFT_LEFT );
		assertEquals( 8, get( "currentItem" ) );
		// Twenty digits are pressed, but only the first 19 are sent, each digit 0 to 9 as a letter
		// A to J.
		for ( char c : "01234567890123456789".toCharArray() ) press( c );
		press( FIRE );
		assertEquals( Arrays.asList( "http://example.com/recommend?id=1&GIFT=yes&SMSF=ABCDEFGHIJABCDEFGHI" ), urlsAfter( 300 ) );
	}

	@Test
	public void numberEntryFireWithoutNumberLeftDeletesBackReturns() throws Exception
	{
		start( ALL );
		press( LEFT, FIRE );
		int n = frameCount();
		// Fire with an empty number shows message 24 instead of sending.
		press( FIRE );
		assertEquals( 24, get( "messageId" ) );
		// The middle row of the box, taken from AppData's own geometry.
		int boxY = (Integer) get( "boxY" ) + (Integer) get( "boxHeight" ) / 2;
		assertTrue( "message 24 in the red box", shows( n, 65, boxY, 0xFF0000 ) );
		// Left deletes the last digit, so "12" becomes "1".
		press( '1', '2', LEFT );
		assertEquals( "1", get( "phoneInput" ) );
		// Back goes back to slot 7 instead of ending the MIDlet.
		press( BACK );
		assertEquals( 7, get( "currentItem" ) );
		assertFalse( ended() );
		assertEquals( Arrays.asList(), urlsAfter( 300 ) );
	}

	@Test
	public void operatorModeShowsSlot6WithTheOperatorImageOnBlack() throws Exception
	{
		start( ALL, new String[] { "URL-ORANGE: 1" } );
		assertEquals( Arrays.asList( 0, 1, 2, 6 ), menu() );
		// Left from slot 0 wraps to slot 6, the last item in this menu.
		press( LEFT );
		assertEquals( "the operator image", 0xFF8000, pixel( last(), 65, 8 ) );
		assertEquals( "the gift icon", 0xFF00FF, pixel( last(), 109, 109 ) );
		assertEquals( "black, not the gradient", 0x000000, pixel( last(), 65, 120 ) );
		boolean text = false;
		for ( int x = 21; x < 100; x++ ) text |= pixel( last(), x, 24 ) == 0xFFFFFF;
		assertTrue( "text 9", text );
		press( FIRE );
		assertEquals( Arrays.asList( "http://example.com/operator" ), urlsAfter( 300 ) );
	}

	@Test
	public void backOnAnItemEndsTheMidlet() throws Exception
	{
		start( ALL );
		press( BACK );
		waitFor( () -> ended() );
		// appData still refers to the class after the MIDlet has ended, so its released fields can
		// still be read.
		assertNull( "everything is released", get( "icons" ) );
	}

	@Test
	public void theRecordStoreMarksTheScreenAsVisited() throws Exception
	{
		start( ALL );
		// Opening with false makes the call fail if the store is missing, so this shows the start
		// created "new_icon".
		RecordStore store = RecordStore.openRecordStore( "new_icon", false );
		assertEquals( 1, store.getNumRecords() );
		store.closeRecordStore();
		assertEquals( false, appData.getMethod( "isRecordStoreEmpty" ).invoke( null ) );
		set( "recordStoreName", "never_started" );
		set( "recordState", -1 );
		// The name now points to a store that was never created, and state -1 makes the next call
		// check again.
		assertEquals( true, appData.getMethod( "isRecordStoreEmpty" ).invoke( null ) );
		// Adds a record to the store just named, after the answer was already given.
		store = RecordStore.openRecordStore( "never_started", false );
		store.addRecord( new byte[ 1 ], 0, 1 );
		store.closeRecordStore();
		assertEquals( "the answer is cached", true, appData.getMethod( "isRecordStoreEmpty" ).invoke( null ) );
	}

	@Test
	public void withNoValidItemTheMidletEndsAtOnce() throws Exception
	{
		start( NO_GAMES );
		waitFor( () -> ended() );
		// No wait is needed; the MIDlet ended before it could hand over any link.
		assertEquals( Arrays.asList(), urlsAfter( 0 ) );
	}

	@Test
	public void withoutThePackTheMidletEndsAtOnce() throws Exception
	{
		// The MIDlet's classes without /dataIGP, and the emulator in a loader of its own.
		File classes = Files.createTempDirectory( "nopack" ).toFile();
		// The directory the compiled MIDlet classes were loaded from, found through AppData.class.
		File built = new File( GloftBVBTest.class.getResource( "/AppData.class" ).toURI() ).getParentFile();
		// Only .class files are copied, so /dataIGP and other resources are left behind.
		for ( File f : built.listFiles() ) if ( f.getName().endsWith( ".class" ) ) Files.copy( f.toPath(), new File( classes, f.getName() ).toPath() );
		List<URL> path = new ArrayList<URL>();
		path.add( classes.toURI().toURL() );
		// The jars of the emulator, MIDP API, Connector and ASM classes, taken from where each
		// class was loaded.
		for ( Class<?> c : new Class<?>[] { Headless.class, Common.class, MIDlet.class, Connector.class, ClassVisitor.class } ) path.add( c.getProtectionDomain().getCodeSource().getLocation() );
		// A null parent keeps the test's class path out, so the copied classes without the pack
		// are the ones found.
		ClassLoader emulator = new URLClassLoader( path.toArray( new URL[ 0 ] ), null );
		// The cast to Object passes the array as the single argument of main rather than as the
		// varargs array.
		emulator.loadClass( Headless.class.getName() ).getMethod( "main", String[].class ).invoke( null, (Object) new String[] { "--rms", "memory", "GloftBVB" } );
		// The emulator's Launcher becomes current once the MIDlet has ended.
		waitFor( () -> emulator.loadClass( MIDletBridge.class.getName() ).getMethod( "getCurrentMIDlet" ).invoke( null ).getClass().getName().endsWith( "Launcher" ) );
	}
}
