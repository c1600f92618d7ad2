/*
 * Runs a self-contained 130×130 menu screen. It reads a packed resource of strings, a bitmap font
 * and images, builds its menu items from MIDlet application properties, and drives everything from
 * key events and paint calls. initialize() must run first to build the item list and set active;
 * startScreen() then resets to state 0. In state 0 each handleKey() call loads one resource stage
 * while paint() shows a progress bar; state 1 handles navigation; state 3 releases everything and
 * reports completion. All state is static and shared, and a chosen link is left in pendingUrl for
 * the caller.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class AppData
{
	public static boolean useRecordStore = true;
	/**
	 * -1 means not yet checked, 0 means the store has records and 1 means it is empty;
	 * isRecordStoreEmpty caches the answer here so the store is opened only once.
	 */
	public static int recordState = -1;
	public static String recordStoreName = "new_icon";

    /**
     * Clamps the area to the 130-pixel screen, then draws one line per row, moving each byte
     * channel from its base by delta*k/65. k is the absolute row, not the row relative to y. Rows
     * above 65 run from start toward end; from row 65 the base switches to end and k goes
     * negative, fading back. Example with start 0x000000 and end 0x0000FA: row 32 gives blue
     * 250*32/65 = 123, and row 97 gives 250 + 250*(-32)/65 = 127.
     */
    private static void drawGradient(Graphics g,int x, int y, int width, int height,int start,int end)
    {
        int startRed=(start>>16);
        int startGreen=((start>>8)&255);
        int startBlue=(start&255);
        int endRed=(end>>16);
        int endGreen=((end>>8)&255);
        int endBlue=(end&255);
        if ((y+height)>130) height=130-y;
        if ((x+width)>130) width=130-x;
        int red=startRed;
        int green=startGreen;
        int blue=startBlue;
        int deltaRed=endRed-startRed;
        int deltaGreen=endGreen-startGreen;
        int deltaBlue=endBlue-startBlue;
        int k=0;
        // Top half fades from start to end, bottom half back from end to start
        for (int i=y;i<(y+height);i++)
        {
            if(i<65) k=i; else if(i==65)
            {   k=0;
                red=endRed;
                green=endGreen;
                blue=endBlue;
            } else
            {
                k=65-i;
            }
            g.setColor(red + (deltaRed * k) / 65,green + (deltaGreen * k) / 65,blue + (deltaBlue * k) / 65);
            g.drawLine(x,i,x+width,i);
        }
    }
    /**
     * Centres a 6-pixel outline on the 130-pixel screen and fills it inside a 1-pixel border and
     * 1-pixel padding, width (width-4)*progress/total+1. Example from paint: width 97 gives x 16
     * and inner width 93, so progress 6 of 13 fills 93*6/13+1 = 43 pixels. total must not be zero.
     * At introTimer -1 the width is -7+1 = -6, and MIDP fillRect draws nothing for a width of zero
     * or less.
     */
    private static void drawProgressBar(Graphics g, int y, int width, int progress, int total)
    {
        int BORDER_BY = 1;
        int PADDING_BY = 1;
        int BAR_HEIGHT = 3;

        if (progress>total) progress=total;
        int x = (130 - width) / 2;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width, 6);
        width -= (BORDER_BY + PADDING_BY) * 2;
        int fillWidth = width * progress / total + BORDER_BY;
        g.setColor(0xFF0000);
        g.fillRect(x + BORDER_BY + PADDING_BY, y + BORDER_BY + PADDING_BY ,fillWidth, BAR_HEIGHT);
    }
	/**
	 * Path of the last loaded pack; readEntry reopens it when entryData was not kept.
	 */
	public static String resourcePath;
	public static int resourceCount;
	/**
	 * Start offset of each entry relative to the data area; entry i ends where entry i+1 starts,
	 * so only resourceCount-1 entries exist.
	 */
	public static int[] entryOffsets;
	public static byte[][] entryData;

	/**
	 * Pack layout: a 2-byte little-endian count, then count 4-byte little-endian offsets, then the
	 * entry bytes. With p_KeepData every entry is read into entryData in order; otherwise only the
	 * table is kept. Zero-length entries are skipped and left null, which keeps the sequential
	 * reads aligned. Any exception, including the NullPointerException from a missing resource's
	 * null stream, makes the result false.
	 */
	private static boolean loadResource( String p_Path, boolean p_KeepData )
	{
		resetResource();
		resourcePath = p_Path;
		
		try
		{
			// "a".getClass() is String's class, so the leading "/" the callers add makes the path
			// absolute.
			DataInputStream in = new DataInputStream( "a".getClass().getResourceAsStream( p_Path ) );
			
			resourceCount = in.read() & 0xFF;
			resourceCount += ( in.read() & 0xFF ) << 8;
			
			entryOffsets = new int[ resourceCount ];
			
			for ( int i = 0; i < resourceCount; i++ )
			{
				entryOffsets[ i ] = in.read() & 0xFF;
				entryOffsets[ i ] += ( in.read() & 0xFF ) << 8;
				entryOffsets[ i ] += ( in.read() & 0xFF ) << 16;
				entryOffsets[ i ] += ( in.read() & 0xFF ) << 24;
			}
			
			if ( p_KeepData )
			{
				entryData = new byte[ resourceCount ][];
				
				for ( int i = 0; i < resourceCount - 1; i++ )
				{
					int l = entryOffsets[ i + 1 ] - entryOffsets[ i ];
					if ( l > 0 )
					{
						entryData[ i ] = new byte[ l ];
						in.readFully( entryData[ i ] );
					}
				}
			}
			
			in.close();
		}
		catch ( Exception e )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * With resourceCount 0, every later readEntry call fails its range check and returns null.
	 */
	private static void resetResource()
	{
		resourcePath=null;
		entryOffsets = null;
		entryData = null;
		resourceCount = 0;
	}
	
	/**
	 * Valid indexes are 0 to resourceCount-2. Null is returned for other indexes and for empty
	 * entries.
	 */
	private static byte[] readEntry( int p_Idx, boolean p_Clone )
	{
		if ( p_Idx < 0 || p_Idx >= resourceCount - 1 ) return null;
		int l = entryOffsets[ p_Idx + 1 ] - entryOffsets[ p_Idx ];
		if ( l == 0 ) return null;

		byte[] ba = null;
		
		if ( entryData != null )
		{
			if ( p_Clone )
			{
				ba = new byte[ l ];
				System.arraycopy( entryData[ p_Idx ], 0, ba, 0, l );
			}
			else
			{
				// Returns the stored array itself, so any change the caller makes stays in
				// entryData.
				ba = entryData[ p_Idx ];
			}
		}
		else
		{
			try
			{
				InputStream in = "a".getClass().getResourceAsStream( resourcePath );
				// Skips the count, the 4-byte-per-entry table and the entry offset. Example: 10
				// entries with entry 3 at offset 500 skips 2+40+500 = 542 bytes. A failure is
				// swallowed and whatever ba holds is returned.
				in.skip( 2 + resourceCount * 4 + entryOffsets[ p_Idx ] );
				ba = new byte[ l ];
				new DataInputStream( in ).readFully( ba );
				in.close();
			}
			catch ( Exception e )
			{
			}
		}
		
		return ba;
	}

	/**
	 * Shared parse cursor for readUnsignedShort, readByte and readImage; callers reset it to 0
	 * before parsing a new entry.
	 */
	public static int readPos;

	/**
	 * Little-endian, advancing readPos by 2; the bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShort( byte[] p_Bytes )
	{
		return ( p_Bytes[ readPos++ ] & 0xFF ) + ( ( p_Bytes[ readPos++ ] & 0xFF ) << 8 );
	}

	/**
	 * The cast undoes the mask, so values above 127 come back negative; callers mask again when
	 * they need 0 to 255.
	 */
	private static byte readByte( byte[] p_Bytes )
	{
		return (byte) ( p_Bytes[ readPos++ ] & 0xFF );
	}

	/**
	 * An image record is a 2-byte length followed by that many bytes of encoded image; readPos
	 * ends just past the image.
	 */
	private static Image readImage( byte[] p_Bytes )
	{
		int l = readUnsignedShort( p_Bytes );
		Image img = Image.createImage( p_Bytes, readPos, l );
		readPos += l;
		return img;
	}

	/**
	 * Indexed by character byte: [0] and [1] are the glyph's x and y in the font image, [2] its
	 * width and [3] its height, each kept as a signed byte.
	 */
	public static byte[][] glyphMetrics;
	/**
	 * Index 0 is the font as stored, index 1 the recoloured copy; currentFontIndex picks one, and
	 * a 0 control byte in text switches it.
	 */
	private static Image[] fontImages;
	public static int currentFontIndex;

	/**
	 * Per-line pixel widths from the last measure pass; startScreen sizes it to 10.
	 */
	public static int[] lineWidths;
	/**
	 * Set from the height of the space glyph when the font is loaded.
	 */
	private static int lineSpacing;
	/**
	 * textHeight and maxLineWidth hold the results of the last measure; updateLayout and paint
	 * read them after a skipDraw call.
	 */
	public static int textHeight;
	public static int maxLineWidth;

	public static int charSpacing = 0;
	/**
	 * paint sets lineGap to -2 around submenu row text and then restores 0.
	 */
	public static int lineGap = 0;

	/**
	 * One-shot flag: the next drawWrappedText only measures and then clears it, so its Graphics
	 * argument may be null.
	 */
	public static boolean skipDraw;

	// Replaces palette entry idx of the PNG with rgb and recomputes the PLTE chunk crc
	private static Image createPngWithColor( byte[] imgData, int offset, int len, int idx, int rgb )
	{
		int plte = 0;

		// Scans from offset for the four bytes of the PLTE chunk type; the four bytes before it
		// hold the chunk length, big-endian.
		for ( int i = offset; ( plte == 0 ) && ( i < offset + len ); i++ )
			if ( ( imgData[ i ] & 255 ) == 80 && ( imgData[ i + 1 ] & 255 ) == 76 && ( imgData[ i + 2 ] & 255 ) == 84 && ( imgData[ i + 3 ] & 255 ) == 69 ) plte = i;

		int chunkLen = ( imgData[ plte - 4 ] << 24 & 0xFF000000 ) + ( imgData[ plte - 3 ] << 16 & 0x00FF0000 ) + ( imgData[ plte - 2 ] << 8 & 0x0000FF00 ) + ( imgData[ plte - 1 ] << 0 & 0x000000FF );
		// Palette entries are 3 bytes each after the 4-byte type, so idx 1 occupies plte+7 to
		// plte+9. The bytes are written into imgData in place, changing the caller's buffer.
		imgData[ plte + 4 + idx * 3 ] = (byte) ( ( rgb & 0x00FF0000 ) >> 16 );
		imgData[ plte + 4 + idx * 3 + 1 ] = (byte) ( ( rgb & 0x0000FF00 ) >> 8 );
		imgData[ plte + 4 + idx * 3 + 2 ] = (byte) ( rgb & 0x000000FF );
		
		// Set the crc...
		byte[] chunk = new byte[ chunkLen + 4 ];
		// The CRC covers the chunk type plus its data, chunkLen+4 bytes starting at plte.
		System.arraycopy( imgData, plte, chunk, 0, chunkLen + 4 );
		
		long[] tbl = new long[ 256 ];
		
		// Standard CRC-32 table with the reflected polynomial 0xEDB88320, rebuilt on every call.
		for ( int n = 0; n < 256; n++ ) {
			long c = n;
			for ( int k = 0; k < 8; k++ )
				c = ( c & 1 ) == 1 ? 0xEDB88320L ^ ( c >> 1 ) : ( c >> 1 );
			tbl[ n ] = c;
		}
	
		long crc = 0xffffffffL;
		for ( int n = 0; n < chunk.length; n++ )
			crc = tbl[ (int) ( crc ^ chunk[ n ] ) & 0xff ] ^ ( crc >> 8 );
		long cr = crc ^ 0xffffffffL;
		
		// The CRC follows the palette data, stored big-endian.
		imgData[ plte + 4 + chunkLen ] = (byte) ( ( cr & 0xFF000000 ) >> 24 );
		imgData[ plte + 4 + chunkLen + 1 ] = (byte) ( ( cr & 0x00FF0000 ) >> 16 );
		imgData[ plte + 4 + chunkLen + 2 ] = (byte) ( ( cr & 0x0000FF00 ) >> 8 );
		imgData[ plte + 4 + chunkLen + 3 ] = (byte) ( ( cr & 0x000000FF ) >> 0 );

		return Image.createImage( imgData, offset, len );
	}

	public static byte[] textData;
	/**
	 * textEnds[k] is the offset just past string k's terminator byte. Example: textEnds[0] = 6
	 * makes string 0 bytes 0 to 4, byte 5 its terminator, and string 1 start at 6. Values are read
	 * with & 0xFFFF, allowing up to 65535.
	 */
	public static short[] textEnds;

	private static void drawTextIndex( int p_Idx, Graphics p_G, int p_X, int p_Y, int p_Anchor )
	{
		int i = p_Idx == 0 ? 0 : textEnds[ p_Idx - 1 ] & 0xFFFF;
		int n = ( textEnds[ p_Idx ] & 0xFFFF ) - i - 1;
		// An empty string returns before measuring, so a pending skipDraw stays set and textHeight
		// and maxLineWidth keep their earlier values.
		if ( n == 0 ) return;
		drawWrappedText( textData, i, n, p_G, p_X, p_Y, p_Anchor );
	}

	private static void drawText( String p_Text, Graphics p_G, int p_X, int p_Y, int p_Anchor )
	{
		// String.length() is used as the byte count, so the text must be single-byte characters.
		drawWrappedText( p_Text.getBytes(), 0, p_Text.length(), p_G, p_X, p_Y, p_Anchor );
	}
	/**
	 * Works in two passes. The first pass measures each line as the sum of glyph width plus
	 * charSpacing and drops the trailing spacing at each newline and at the end. The second pass
	 * places the block by anchor, then draws each glyph clipped to its cell from the current font
	 * image.
	 */
	private static void drawWrappedText( byte[] p_Str, int p_Off, int p_Len, Graphics p_G, int p_X, int p_Y, int p_Anchor )
	{
		lineWidths[ 0 ] = 0;
		maxLineWidth = 0;
		int ci = 0;

		for ( int i = p_Off; i < p_Off + p_Len; i++ )
		{
			int c = p_Str[ i ] & 0xFF;
			// A newline closes the current line, updates maxLineWidth and starts the next line at
			// 0.
			if ( c == '\n' && ci < lineWidths.length )
			{
				lineWidths[ ci ] -= charSpacing;
				if ( lineWidths[ ci ] > maxLineWidth ) maxLineWidth = lineWidths[ ci ];
				lineWidths[ ++ci ] = 0;
			}
			else
			{
				if ( c != 0 && c != 1 ) lineWidths[ ci ] += glyphMetrics[ c ][ 2 ] + charSpacing;
			}
		}
                lineWidths[ ci ] -= charSpacing;
                if ( lineWidths[ ci ] > maxLineWidth ) maxLineWidth = lineWidths[ ci ];

		// Calculate text width and height...
		textHeight = ( ci + 1 ) * lineSpacing + ci * lineGap;
		if ( skipDraw )
		{
			skipDraw = false;
			return;
		}

		// Draw text...
		int y = p_Y + lineGap * ci / 2, w = 0;
		if ( ( p_Anchor & Graphics.BOTTOM ) != 0 ) y -= textHeight;
		else
		if ( ( p_Anchor & Graphics.VCENTER ) != 0 ) y -= textHeight >> 1;

		int x = 0;
		int ln = 1;

		for ( int i = p_Off; i < p_Off + p_Len; i++ )
		{
			int c = p_Str[ i ] & 0xFF;

			// At the start of each line x is reset from p_X and that line's measured width, so
			// RIGHT and HCENTER align every line separately.
			if ( ln != 0 )
			{
				x = p_X;
				if ( ( p_Anchor & Graphics.RIGHT ) != 0 ) x -= lineWidths[ w ];
				else
				if ( ( p_Anchor & Graphics.HCENTER ) != 0 ) x -= lineWidths[ w ] >> 1;
				ln = 0;
			}

			if ( c == '\n' && w < lineWidths.length )
			{
				y += lineSpacing + lineGap;
				w++;
				ln = 1;
			}
			else
			if ( c == 0 )
			{
				// Control byte 0 is followed by a font index; i is advanced past it so that byte
				// is not drawn.
				currentFontIndex = p_Str[ ++i ] & 0xFF;
			}
			else
			{
				p_G.setClip( x, y, glyphMetrics[ c ][ 2 ], glyphMetrics[ c ][ 3 ] );
				p_G.drawRegion( fontImages[ currentFontIndex ], glyphMetrics[ c ][ 0 ], glyphMetrics[ c ][ 1 ], glyphMetrics[ c ][ 2 ], glyphMetrics[ c ][ 3 ], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += glyphMetrics[ c ][ 2 ] + charSpacing;
			}
		}
		// Restores the full-screen clip the glyph drawing narrowed, and resets to font 0 so a
		// switch never leaks into the next call.
		p_G.setClip( 0, 0, 130, 130 );
		currentFontIndex = 0;
	}

	/**
	 * Copies string p_StringIdx into wrapped, turning an earlier space into a newline whenever the
	 * running width passes p_MaxWidth, then hands the copy to drawWrappedText, which measures it
	 * again. Only wrapped matters in the end; this method's lineWidths values are overwritten. sp
	 * remembers the last space, or last character, that still fitted; until one has, nothing is
	 * broken, so a first word wider than p_MaxWidth keeps its line.
	 */
	private static void drawWrappedTextIndex(int p_StringIdx, Graphics p_G,int p_MaxWidth, int p_X, int p_Y,int p_Anchor)
	{
		int i = p_StringIdx == 0 ? 0 : textEnds[p_StringIdx - 1] & 0xFFFF;
		int n = (textEnds[p_StringIdx] & 0xFFFF) - i - 1;
		byte[] wrapped = new byte[n];

		lineWidths[0] = 0;
		maxLineWidth=0;

		int ci = 0, ch = 0, sp = i - 1;
		for (int c = i; c < i + n; c++)
		{
			ch = textData [c] & 0xFF;
			lineWidths[ci] += glyphMetrics[ch][2] + charSpacing;
			
			wrapped[c - i] = textData[ c ];
			// Break the line at the last space that still fits
			if (ch == ' ' || c == (i + n) - 1)
				if (lineWidths[ci] > p_MaxWidth && sp >= i)
				{
					wrapped[sp - i] = '\n';
                                        lineWidths[ci] -= charSpacing;
                                        if ( lineWidths[ ci ] > maxLineWidth ) maxLineWidth = lineWidths[ ci ];
					lineWidths[++ci] = 0;
				}
				else { sp=c; }
                        // A newline already in the text also starts a new measured line.
                        if (ch == '\n'){
                            lineWidths[ ci ] -= charSpacing;
                            if ( lineWidths[ ci ] > maxLineWidth ) maxLineWidth = lineWidths[ ci ];
                            ++ci;
                            lineWidths[ ci ] = 0;
                        }
		}
        drawWrappedText(wrapped,0,n,p_G,p_X,p_Y,p_Anchor);
	}

	/**
	 * Loads only the offset table to confirm the pack exists before building the menu.
	 * introDuration 13 makes handleKey call loadStage for stages 0 to 13, one per call, and enter
	 * the first item on the next call.
	 */
	public static void initialize()
	{
		active = loadResource( "/" + "dataIGP", false );
		if (active)
                {readAppProperties();
		}introDuration = 13;
	}

	/**
	 * False for null, blank, or "DEL" in any case, and for "NO" unless p_AllowNo. Any other text
	 * counts as valid. The trimmed value only affects this check.
	 */
	private static boolean isValidUrl( String p_Value, boolean p_AllowNo )
	{
		return !(
                        p_Value == null ||
                        (p_Value = p_Value.trim()).length() == 0 ||
                        p_Value.toUpperCase().compareTo("DEL") == 0 ||
                        !p_AllowNo && p_Value.toUpperCase().compareTo("NO") == 0
                );
	}

	/**
	 * Opens the store, creating it if needed, and caches the answer. On an exception true is
	 * returned without caching, so the next call tries again.
	 */
	public static boolean isRecordStoreEmpty()
        {
            if (recordState == -1)
            {
                try
                {
                    RecordStore recordStore =
                       RecordStore.openRecordStore(recordStoreName,true);
                    if (recordStore.getNumRecords() > 0)
                    {
                        recordStore.closeRecordStore();
                        recordState = 0;
                        return false;
                    } else
                    {
                        recordStore.closeRecordStore();
                        recordState = 1;
                        return true;}}
                catch (Exception e){return true;}
            } else
            {
                if (recordState == 0) {return false;}
                if (recordState == 1) {return true;}
            }
            return false;
        }

	/**
	 * Fills menuItems with the slot numbers 0 to 8 in display order and itemUrls by slot from
	 * application properties. Plain slots take "URL-" plus the next name in urlNames, while slots
	 * 3, 4 and 5 become submenus built from urlPropertyPrefixes and subUrlNames. Slots 7 and 8
	 * appear together only when a valid recommend URL exists.
	 */
	private static void readAppProperties() {
		// URLs...
		String[] urlNames = new String[] { "SPBK", "GANG", "ASP3", "OPERATOR", "URL-RECOMMEND", "ORANGE" };
		
		String[][] subUrlNames = new String[][] {
				new String[] { "DEHO", "RF07", "DOGZ" , "" }
				,
				new String[] { "MMN",  "BBRK", "BRBO", "" }
				,
				new String[] { "OPERATOR", "SPORTS" }
		};
		
		int n = 0;
		// operatorMode is set only when the property parses to 1; a missing or non-numeric value
		// leaves n at 0.
		try { n = Integer.parseInt( GloftBVB.midlet.getAppProperty( "URL-" + urlNames[ urlNames.length - 1 ] ) ); }
		catch ( Exception e ) {}
		operatorMode = n == 1;
		boolean recommendValid = false;
		
		if ( !operatorMode )
		{
			try
			{
				recommendUrl = GloftBVB.midlet.getAppProperty( "URL-RECOMMEND" );
				// Keeps the text from the first "http" in any case. If there is none, indexOf
				// gives -1, substring throws and recommendValid becomes false.
				recommendUrl = recommendUrl.substring( recommendUrl.toLowerCase().indexOf( "http" ) );
				recommendValid = isValidUrl( recommendUrl, true );
			}
			catch ( Exception e )
			{
				recommendValid = false;
			}
		}
		
		itemCount = 0;
		// Nine slots; submenu groups hold 4, 4 and 2 entries, matching the lengths in
		// subUrlNames.
		menuItems = new int[ 9 ];
		itemUrls = new String[ 9 ];
		subValues = new String[ 3 ][];
		subIndices = new int[ 3 ][];
		subTextIds = new int[ 3 ][];
		subCounts = new int[ 3 ];
		subValues[ 0 ] = new String[ 4 ];
		subIndices[ 0 ] = new int[ 4 ];
		subTextIds[ 0 ] = new int[ 4 ];
		subValues[ 1 ] = new String[ 4 ];
		subIndices[ 1 ] = new int[ 4 ];
		subTextIds[ 1 ] = new int[ 4 ];
		subValues[ 2 ] = new String[ 2 ];
		subIndices[ 2 ] = new int[ 2 ];
		subTextIds[ 2 ] = new int[ 2 ];
		int nameIndex = 0;
		int rowCount = 0;
		
		for ( int i = 0; i < 9; i++ )
		{
			if ( operatorMode )
			{
				// In operator mode the submenu slots 3, 4 and 5 are left out.
				if ( i == 3 || i == 4 || i == 5 )  continue;
			}
			else
			{
				// Outside operator mode slot 6 is never shown but still uses up one name from
				// urlNames, so later slots read the following names.
				if ( i == 6 )
				{
					nameIndex++;
					continue;
				}
			}
			int j = -1;
			// Slot 3 maps to group 0 with text ids from 12, slot 4 to group 1 from 16, and slot 5
			// to group 2 from 20.
			if ( i == 3 || i == 4 || i == 5 )
			{
				j = 0;
				n = 12;
				
				if ( i == 4 )
				{
					j = 1;
					n = 16;
				}
				
				if ( i == 5 )
				{
					j = 2;
					n = 20;
				}
				
				rowCount = 0;
				
				for ( int k = 0; k < subUrlNames[ j ].length; k++ )
				{
					// Groups 0 and 1 use prefix-code names except for their last entry, whose code
					// is empty and which uses the bare prefix; group 2 always uses prefix-code.
					String v = GloftBVB.midlet.getAppProperty( k < subUrlNames[ j ].length - 1 || j == 2 ? urlPropertyPrefixes[ j ] + "-" + subUrlNames[ j ][ k ] : urlPropertyPrefixes[ j ] );
					if ( isValidUrl( v, false ) )
					{
						// subValues and subIndices are packed by rowCount, but subTextIds is
						// indexed by the original k, so rows are resolved through subIndices.
						// Example: if only k=0 and k=2 are valid in group 1, subIndices[1] is
						// {0,2} and subTextIds[1][2] is 18.
						subValues[ j ][ rowCount ] = v;
						subIndices[ j ][ rowCount ] = k;
						subTextIds[ j ][ k ] = n + k;
						rowCount++;
					}
				}
				
				// A submenu slot appears only when at least one of its entries is valid, which
				// guarantees subCount is at least 1.
				if ( rowCount > 0 )
				{
					menuItems[ itemCount++ ] = i;
					subCounts[ j ] = rowCount;
				}
			} else
			if ( i == 7 )
			{
				// Slot 8 is added right after 7 and i++ skips slot 8's own pass, so 8 always
				// follows 7 in menuItems.
				if ( recommendValid )
				{
					itemUrls[ i ] = recommendUrl;
					menuItems[ itemCount++ ] = i;
					menuItems[ itemCount++ ] = 8;
					i++;
				}
			} else
			{
				itemUrls[ i ] = GloftBVB.midlet.getAppProperty( "URL-" + urlNames[ nameIndex++ ] );
				if ( itemUrls[ i ] != null && itemUrls[ i ].length() != 0 )
				{
					if ( isValidUrl( itemUrls[ i ], true ) )
					{
						menuItems[ itemCount++ ] = i;
						// "NO" keeps the item visible but with no link, so enterItem marks it not
						// selectable.
						if ( itemUrls[ i ].toUpperCase().compareTo( "NO" ) == 0 ) itemUrls[ i ] = null;
					}
				}
				else
				{
					itemUrls[ i ] = null;
					// A missing or empty property still shows slots below 7, with no link.
					if ( i < 7 || i > 9 ) menuItems[ itemCount++ ] = i;
				}
			}
		}
		// With no items the screen stays inactive, and handleKey and paint do nothing.
		active = itemCount > 0;
	}
	
	public static final String[] urlPropertyPrefixes = {"URL-WH","URL-BS","URL"};

	/**
	 * Reads menuItems[0], so initialize must have produced at least one item. Adding a record here
	 * makes later isRecordStoreEmpty calls return false. introTimer -1 makes the first handleKey
	 * call load stage 0.
	 */
	public static void startScreen( String p_Title )
        {
            if (useRecordStore)
            { try
                    { RecordStore recordStore =
                            RecordStore.openRecordStore(recordStoreName,true);
                        if (recordStore.getNumRecords() == 0)
                        { byte[] data = new byte[1];
                            data[0] = 0;
                            recordStore.addRecord(data,0,1);
                        }
                        recordStore.closeRecordStore();
                    } catch (Exception e){}
                recordState = 0;
            }
            titleText = p_Title;
		introTimer = -1;
		state = 0;
		cursor = 0;
		currentItem = menuItems[ cursor ];
		scrollOffset = 0;
		selectedRow = 0;
		currentFontIndex = 0;
		lineWidths = new int[ 10 ];
	}

    private static boolean containsMenuItem(int p_Slot) {
        boolean found = false;
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == p_Slot) {found = true;
                break;}}return found;}

	/**
	 * Runs one loading step per call. slot maps stages 6 to 12 to slots 1 to 7: stages for slots
	 * not in the menu return at once, and the rest first get icons[6] as a placeholder. Stage 4
	 * must run before that placeholder is used. Stage 0 creates arrays, 1 loads the pack with data
	 * kept, 2 reads strings, 3 the font, 4 the icons, 5 to 7 the images of slots 0 to 2 from
	 * entries 3 to 5, 8 to 10 the submenu images, 11 the operator images, and 13 drops the pack.
	 */
	private static void loadStage( int p_Stage )
	{
		byte[] ba = null;
		readPos = 0;
		
		int i = 0;
		int slot = p_Stage - 5;
		if ( p_Stage == 12 ) slot = 7;
		int j = 0;
		int start = 0;
		int len = 0;
		
		if ( slot > 0 && p_Stage < 13 )
		{
			if ( containsMenuItem( slot ) )
			{
				itemImages[ slot ] = icons[ 6 ];
			}
			else { return; }
		}
		
		switch ( p_Stage )
		{
			case 0:
				// Arrays initialization...
				icons = new Image[ 8 ];
				itemImages = new Image[ 9 ];
				subImages = new Image[ 3 ][];
				subImages[ 0 ] = new Image[ 4 ];
				subImages[ 1 ] = new Image[ 4 ];
				subImages[ 2 ] = new Image[ 2 ];
				break;
			case 1:
				loadResource( "/" + "dataIGP", true );
				break;
			case 2:
				// Read strings...
				ba = readEntry( 0, false );
                                
				// Entry 0 layout: a skipped short, the text length, the text, another skipped
				// short, the string count n, then n-1 end offsets; the last end is set to the text
				// length.
				readUnsignedShort( ba );
				len = readUnsignedShort( ba );
				textData = new byte[ len ];
				System.arraycopy( ba, readPos, textData, 0, len );
				readPos += len;
                                
				readUnsignedShort( ba );
				int n = ba[ readPos++ ] & 0xFF | ( ba[ readPos++ ] & 0xFF ) << 8;
				
				textEnds = new short[ n ];
				for ( i = 0; i < n - 1; i++ ) textEnds[ i ] = (short) ( ( ba[ readPos++ ] & 0xFF ) + ( ( ba[ readPos++ ] & 0xFF ) << 8 ) );
				textEnds[ n - 1 ] = (short) len;
				break;
			case 3:
				// Read fonts...
				fontImages = new Image[ 2 ];
				glyphMetrics = new byte[ 256 ][ 4 ];
				
				// Font Image...
				ba = readEntry( 1, false );
				// The first short is the font PNG's length; readPos is reset so readImage reads
				// that same short again.
				len = readUnsignedShort( ba );
				readPos = 0;
				fontImages[ 0 ] = readImage( ba );
				// Decoded after fontImages[0], because recolouring palette entry 1 to red rewrites
				// ba in place; the PNG starts at offset 2.
				fontImages[ 1 ] = createPngWithColor( ba, 2, len, 1, 0xFF0000 );
				
				// Font Metrics...
				n = readUnsignedShort( ba ) / 5;
				
				for ( i = 0; i < n; i++ )
				{
					j = readByte( ba ) & 0xFF;
					glyphMetrics[ j ][ 0 ] = readByte( ba );
					glyphMetrics[ j ][ 1 ] = readByte( ba );
					glyphMetrics[ j ][ 2 ] = readByte( ba );
					glyphMetrics[ j ][ 3 ] = readByte( ba );
					
					if ( j == ' ' )// j = 32...
					{
						lineSpacing = glyphMetrics[ j ][ 3 ];
					}
				}
				break;
			case 4:
				// Read icon images...
				ba = readEntry( 2, false );
				for ( i = 0; i < 8; i++ )
				{
					icons[ i ] = readImage( ba );
				}
				break;
			case 5:
			case 6:
			case 7:
				// Item images
				ba = readEntry( 3 + slot, false );
				itemImages[ slot ] = readImage( ba );
				break;
			case 8:
				// Stages 8, 9 and 10 fall through into one loader: j defaults to 0 and each case
				// overrides j, len and start only for its own stage, giving entry 6 for group 0, 7
				// for group 1 and 8 for group 2.
				len = 3;
				start = 6;
			case 9:
				if ( p_Stage == 9 )
				{
					j = 1;
					len = 3;
					start = 7;
				}
			case 10:
				if ( p_Stage == 10 )
				{
					j = 2;
					len = 2;
					start = 8;
				}
				// Subimages
				ba = readEntry( start, false );
				for ( i = 0; i < len; i++ )
				{
					subImages[ j ][ i ] = readImage( ba );
				}
				// For groups 0 and 1, i equals len after the loop, so the fourth row gets
				// icons[7].
				if ( p_Stage != 10 ) subImages[ j ][ i ] = icons[ 7 ];
				break;
			case 11:
				if ( operatorMode )
				{
					// Item images
					ba = readEntry( 9, false );
					itemImages[ 6 ] = readImage( ba );
					giftIcon = readImage( ba );
				}
				break;
			case 13:
				resetResource();
				break;
		}

	}
    
    /**
     * With p_cleanup false only the slot and submenu images are cleared and the arrays are kept.
     * True also drops the pack, font, icons, texts and the arrays themselves. itemImages and
     * subImages must already exist.
     */
    private static void releaseResources(boolean p_cleanup)
    {int i = 0, j = 0;
	if (p_cleanup)
        {
            resetResource();
            glyphMetrics = null;
            fontImages = null;
            for (i = 0; i < 8; i++){icons[i] = null;}
            icons = null;
        }

	for ( i = 0; i < 9; i++ )
	{
		itemImages[ i ] = null;
	}
	if ( p_cleanup ) itemImages = null;

	if ( p_cleanup ) giftIcon = null;

	for ( i = 0; i < subImages.length; i++ )
	{
		if ( subImages[ i ] != null )
			for ( j = 0; j < subImages[ i ].length; j++ )
			{
				subImages[ i ][ j ] = null;
			}
	}
	if ( p_cleanup ) subImages = null;

	if ( p_cleanup )
	{
		textEnds = null;
		textData = null;
		lineWidths = null;
		titleText = null;
	}
	}

	// Program logic...
	public static int state;

	public static int currentItem;

	/**
	 * cursor indexes menuItems; currentItem is the slot number found there.
	 */
	public static int cursor;
	public static int introTimer;
	public static int introDuration;
	public static int itemCount;
	public static int[] menuItems;
	public static Image[] icons;
	public static Image[] itemImages;
	public static Image[][] subImages;
	public static String[][] subValues;
	public static int[][] subIndices;
	public static int[][] subTextIds;
	public static int[] subCounts;
	public static int subMenuIndex;
	public static int subCount;
	public static int visibleRows;
	public static int scrollOffset;
	public static int selectedRow;
	public static String[] itemUrls;
	/**
	 * Text id drawn as the item's label, equal to the slot.
	 */
	public static int currentType;
	public static boolean selectable;
	/**
	 * Bit 1 shows the icons[5] softkey and bit 2 the icons[4] softkey.
	 */
	public static byte drawFlags;

	/**
	 * Set when Fire moves from slot 7 to the phone slot 8; entering slot 7 again clears it.
	 */
	public static boolean giftMode;
	public static String recommendUrl;
	public static String phoneInput;
	public static boolean inSubMenu;
	public static int messageId;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxX;
	public static int boxY;
	public static Image giftIcon;
	public static String titleText;
	public static boolean operatorMode;

    /**
     * Set by Fire and never cleared here; the caller reads it.
     */
    public static String pendingUrl = null;

	/**
	 * Prepares the item at cursor. It decides selectability (only group 2 submenu rows count), the
	 * softkey flags and the message id (11 for slots 0 to 2, 23 for slot 7, 10 otherwise), then
	 * lays out the message box.
	 */
	private static void enterItem()
	{
		if ( menuItems[ cursor ] >= 7 ) itemImages[ menuItems[ cursor ] ] = icons[ 6 ];
		currentItem = menuItems[ cursor ];
		drawFlags = 0;
		currentType = currentItem;
		selectedRow = 0;
		subCount = 0;
		scrollOffset = 0;
		inSubMenu = false;
		selectable = itemUrls[ currentItem ] != null && itemUrls[ currentItem ].length() > 0;

		if ( currentItem == 3 )
		{
			subMenuIndex = 0;
			inSubMenu = true;
		}
		
		if ( currentItem == 4 )
		{
			subMenuIndex = 1;
			inSubMenu = true;
		}
		
		if ( currentItem == 5 )
		{
			subMenuIndex = 2;
			inSubMenu = true;
			selectable = subValues[ subMenuIndex ][ 0 ] != null && subValues[ subMenuIndex ][ 0 ].length() > 0;
		}
		if ( inSubMenu ) subCount = subCounts[ subMenuIndex ];
		
		if ( currentItem == 7 )
		{
			phoneInput = "";
			giftMode = false;
		}

		if ( selectable || inSubMenu || giftMode ) drawFlags |= 1;

		drawFlags |= 2;
		
		messageId = 10;
		if ( currentItem < 3 ) messageId = 11; else
		if ( currentItem == 7 ) messageId = 23;
		
		updateLayout();
		
		// Example: a box height of 12 puts the operator box at y 130-12-65-10 = 43.
		if ( currentItem == 6 && operatorMode ) boxY = 130 - boxHeight - 65 - 10;
	}

	/**
	 * Maps each digit to a letter, '0' to 'A' and '5' to 'F'. handleKey only ever appends digits.
	 */
	private static String encodeSmsText( String p_Input )
	{
		char[] ca = new char[ p_Input.length() ];
		for ( int i = 0; i < p_Input.length(); i++ )
		{
			ca[ i ] = (char) ( 'A' + ( p_Input.charAt( i ) - '0' ) );
		}
		return new String( ca );
	}

	/**
	 * Measures messageId without drawing. The box is the widest line plus 4 pixels, centred on
	 * 65,65, and for slots 3 and up it sits 12 pixels above the bottom. Example: width 40 and
	 * height 12 give boxWidth 44, boxX 43 and boxY 53, or 106 for slots 3 and up.
	 */
	private static void updateLayout()
	{
		skipDraw = true;
		drawTextIndex( messageId, null, 0, 0, Graphics.VCENTER | Graphics.HCENTER );
		boxWidth = maxLineWidth + 2 * 2;
		boxHeight = textHeight;
		boxX = 65 - boxWidth / 2;
		boxY = 65 - boxHeight / 2;
		
		if ( currentItem >= 3 ) boxY = 130 - boxHeight - 12;
	}

	public static boolean active;

	/**
	 * Returns true once the screen is finished or inactive, false otherwise. In state 0,
	 * introTimer is compared before it is incremented, so stages 0 to 13 load on successive calls
	 * and the next call enters the first item.
	 */
	public static boolean handleKey( int p_Key )
	{
		if ( !active ) return true;

		main: switch ( state )
		{
			case 0:
				if ( introTimer++ >= introDuration )
				{
					enterItem();
					state = 1;
				}
				else { loadStage( introTimer ); }
				break;
			case 1:
				// Keys 1 to 10 append the digits 0 to 9, up to 19 characters.
				if ( currentItem == 8 && p_Key >= 1 && p_Key <= 10 )// Phone...
				{
					selectable = false;
					if ( phoneInput.length() < 19 ) phoneInput += p_Key - 1;
					break;
				}

				switch ( p_Key )
				{// Up
					case 3:
					case 21:
						if ( inSubMenu && selectedRow > 0 )
						{
							selectedRow--;
							// Keeps selectedRow inside the visibleRows window by moving
							// scrollOffset one row at a time.
							if ( selectedRow - scrollOffset < 0 ) scrollOffset--;
							selectable = currentItem == 5 && subValues[ subMenuIndex ][ selectedRow ] != null && subValues[ subMenuIndex ][ selectedRow ].length() > 0;
						}
						break main;
					// Down
					case 9:
					case 32:
						if ( inSubMenu && selectedRow < subCount - 1 )
						{
							selectedRow++;
							if ( selectedRow - scrollOffset >= visibleRows ) scrollOffset++;
							selectable = currentItem == 5 && subValues[ subMenuIndex ][ selectedRow ] != null && subValues[ subMenuIndex ][ selectedRow ].length() > 0;
						}
						break main;
					// Left
					case 5:
					case 23:
						if ( itemCount <= 1 ) break main;
						if ( currentItem == 8 )
						{
							if ( phoneInput.length() > 0 ) phoneInput = phoneInput.substring( 0, phoneInput.length() - 1 );
						}
						else
						{
							if ( giftMode ) break main;
							// Wraps to the last item, but uses the one before it when the last is
							// slot 8, which is reached only through Fire.
							if ( cursor-- == 0 )
							{
								cursor = itemCount - 1;
								if ( menuItems[ cursor ] == 8 ) cursor = itemCount - 2;
							}
						}
						// Breaks only the inner switch, so the shared move code below runs;
						// scrollLeft makes it skip advancing.
						scrollLeft = true;
						break;
					// Fire
					case 6:
					case 25:
						String url = itemUrls[ currentItem ];
						if ( inSubMenu ) url = subValues[ subMenuIndex ][ selectedRow ];
						boolean giftMT = false;
						// On slot 7, Fire moves to slot 8 in gift mode. On slot 8, empty input
						// shows message 24, and otherwise a link is built from itemUrls[7] with
						// the encoded number.
						if ( currentItem == 7 || giftMode )
						{
							if ( currentItem == 8 )
							{
								if ( phoneInput.trim().length() == 0 )
								{
									phoneInput = "";
									messageId = 24;
									updateLayout();
									selectable = true;
									break main;
								}
								else
								{
									if ( giftMode )
									{
										giftMT = true;
										url = itemUrls[ 7 ] + "&GIFT=yes&SMSF=" + encodeSmsText( phoneInput );
									}
								}
							}
							if ( !giftMT )
							{
                                                            cursor++;
                                                            if ( currentItem == 7 ) giftMode = true;
                                                            enterItem();
                                                            break main;
							}
						}
						if ( url != null && url.length() > 0 ) {
                            pendingUrl = url;
                        }
						break main;
					// Right
					case 7:
					case 24:
						scrollLeft = false;
						break;
					// Back
					case 26:
						if ( giftMode )
						{
							cursor--;
							enterItem();
							break main;
						}
						// State 3 is acted on by the next call, which releases everything and
						// returns true.
						state = 3;
						break main;
					default:
						break main;
				}

				// Move to the next/previous item
				if ( itemCount <= 1 ) break;
				if ( !scrollLeft )
				{
					if ( giftMode ) break;
					// Slot 8 follows 7 in menuItems, so moving right from 7 steps twice. Example:
					// with itemCount 5, cursor 4 wraps to 0.
					if ( currentItem == 7 ) cursor++;
					if ( cursor++ == itemCount - 1 ) cursor = 0;
					scrollRight = true;
				}
				scrollOffset = 0;
				selectedRow = 0;
				enterItem();
				break;
			case 3:
				releaseResources( true );
				return true;
		}
		return false;
	}

	public static boolean scrollLeft, scrollRight;
	public static int animFrame;

	/**
	 * State 0 shows the progress bar and title; state 1 draws the gradient, softkeys, item image
	 * and label, submenu rows, blinking selection and side arrows.
	 */
	public static void paint( Graphics p_G )
	{
		p_G.setClip( 0, 0, 130, 130 );
		
		if ( !active ) return;

		switch ( state )
		{
			case 0:
				p_G.setColor( 0 );
				p_G.fillRect( 0, 0, 130, 130 );
				drawProgressBar( p_G, 65, 97, introTimer, introDuration );
				p_G.setColor( 0xFFFFFF );
				p_G.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
				p_G.drawString( titleText, 65, 60, Graphics.BOTTOM | Graphics.HCENTER );
				break;
			case 1:
				p_G.setClip( 0, 0, 130, 130 );
				int w = 0;
				
				int gradientStart = 0x000000;
				int gradientEnd = 0x0000FA;
				int frameColor = 0xFF0000;
				
				if ( currentItem >= 7 )
				{
					gradientStart = 0x800080;
					gradientEnd = 0xFF0080;
				}
				
				if ( currentItem == 6 && operatorMode )
				{
					gradientStart = 0x000000;
					gradientEnd = 0x000000;
				}
				
				drawGradient(p_G, 0, 0, 130, 130, gradientStart, gradientEnd);
				
				if ( ( drawFlags & 1 ) != 0 ) p_G.drawImage( icons[ 5 ], 2, 130 - 2, Graphics.BOTTOM | Graphics.LEFT );
				
				if ( ( drawFlags & 2 ) != 0 ) p_G.drawImage( icons[ 4 ], 128, 130 - 2, Graphics.BOTTOM | Graphics.RIGHT );
				
				int imageY = 0;
				int labelY = 20;
				int labelAnchor = Graphics.HCENTER | Graphics.TOP;
				boolean hasImage = itemImages[ currentItem ] != null;
				boolean showLabel = true;

				if ( currentItem < 3 )
				{
					imageY = 3;
					// For slots 0 to 2 the label is centred just below the middle, under the item
					// image at the top.
					labelY = 65 + ( 3 + itemImages[ currentItem ].getHeight() ) / 2 - 2;
					labelAnchor = Graphics.HCENTER | Graphics.VCENTER;
				}
				else
				if ( !inSubMenu && !giftMode )
				{
					labelAnchor = Graphics.HCENTER | Graphics.VCENTER;
					labelY = 65;
				}
				
				if ( currentItem == 6 )
				{
					if ( operatorMode )
					{
						imageY = 3 + 2;
						p_G.drawImage( giftIcon, 128 - 13, 130 - 15, Graphics.BOTTOM | Graphics.RIGHT );
						drawTextIndex( 9, p_G, 18 + 3, 13 + 5, Graphics.TOP | Graphics.LEFT );
						showLabel = false;
					}
					else
					{
						labelY = 65 - 45;
						drawTextIndex( 20, p_G, 65, 65, Graphics.HCENTER | Graphics.VCENTER );
					}
				}
				
				if ( currentItem == 7 )
				{
					drawTextIndex( 22, p_G, 65, 20, Graphics.HCENTER | Graphics.TOP );
					labelY += 5;
				}
				
				if ( currentItem == 8 )// Phone...
				{
					p_G.setColor( 0xFFFFF0 );
					p_G.drawRect( 65 - 45, 15 + 65, 90, 20 );
					drawSelection( p_G );
					drawText( phoneInput, p_G, 65, 80 + 8 + 1, Graphics.HCENTER | Graphics.VCENTER );
					w = maxLineWidth;
				}
				
				if ( inSubMenu )// Sub menu...
				{
					// Row height is the larger of two text lines and the first row's image, plus 2
					// (10 more for group 2). Example: lineSpacing 10 and a 16-pixel image give 22,
					// so 3 rows start at y (130-66)/2 = 32.
					int ih = Math.max( 2 * lineSpacing, subImages[ subMenuIndex ][ subIndices[ subMenuIndex ][ 0 ] ].getHeight() ) + 2;
					if ( subMenuIndex == 2 ) ih += 10;
					
					visibleRows = Math.min( subCount, 4 );
					
					int y = ( 130 - visibleRows * ih ) / 2;
                                        
					// Measures the label only, to push the rows below it when more than two are
					// shown.
					skipDraw = true;
					drawTextIndex( currentType, null, 0, 0, 0 );

					if ( visibleRows > 2 ) y += ( labelY + textHeight ) / 2;
					
					int row = 0;
					int rowId = 0;
					
					if ( visibleRows < subCount )
					{
						if ( selectedRow > 0 ) drawArrow( p_G, 65, y - 8 - 2, 16, 0xFFFF, true, false );
						if ( selectedRow < subCount - 1 ) drawArrow( p_G, 65, y + visibleRows * ih + 8 + 2, 16, 0xFFFF, true, true );
					}

					int frameY = y;
					for ( int j = 0; j < visibleRows; j++ )
					{
						row = scrollOffset + j;
						rowId = subIndices[ subMenuIndex ][ row ];
						y += ih / 2;
						p_G.drawImage( subImages[ subMenuIndex ][ rowId ], 65 - 41, y, Graphics.VCENTER | Graphics.LEFT );
						lineGap = -2;
						drawWrappedTextIndex( subTextIds[ subMenuIndex ][ rowId ], p_G, 66, 65 - 41 + subImages[ subMenuIndex ][ rowId ].getWidth() + 1, y + 1, Graphics.VCENTER | Graphics.LEFT );
						lineGap = 0;
						y += ih / 2;
					}
					int j = selectedRow - scrollOffset;
					y = ih - 2 * 1;
					
					// The red frame surrounds the selected visible row, 1 pixel inside its band
					// and ih-2 pixels tall.
					frameY += ih * j + 1;
					p_G.setColor( frameColor );
					p_G.drawRect( 65 - 42, frameY, 84, y );
				}

				if ( hasImage ) p_G.drawImage( itemImages[ currentItem ], 65, imageY, Graphics.TOP | Graphics.HCENTER );

				if ( !( currentItem == 6 && operatorMode ) && showLabel ) drawTextIndex( currentType, p_G, 65, labelY, labelAnchor );

				// Blinks: the selection or phone caret shows during the second half of each
				// second, the caret just right of the centred digits.
				if ( ( System.currentTimeMillis() % 1000 ) > 500 )
				{
					if ( currentItem == 8 )// Phone...
					{
						p_G.setColor( 0xFFFFF0 );
						w = 65 + w / 2 + 2;
						p_G.drawLine( w, 83, w, 97 );
					}
					else
					{
						drawSelection( p_G );
					}
				}
				
				if ( itemCount <= 1 ) return;
				
				if ( !giftMode )
				{
					// A triangle wave: (ms/50)%14 runs 0 to 13, and subtracting 7, taking abs and
					// subtracting 3 gives -3 to 4. Example: 1000 ms gives 20%14 = 6, so |6-7|-3 =
					// -2.
					int arrowOffset = Math.abs(Math.abs((int)System.currentTimeMillis())/50%14-7)-3;
					int leftIcon = 1;
					int rightIcon = 3;
					
					// The pressed arrow icon shows until animFrame, counting paints while either
					// flag is set, passes 4.
					if ( scrollLeft )
					{
						leftIcon = 0;
						animFrame++;
					}
					p_G.drawImage( icons[ leftIcon ], 2 + arrowOffset, 65, Graphics.VCENTER | Graphics.LEFT );
					if ( scrollRight )
					{
						rightIcon = 2;
						animFrame++;
					}
					p_G.drawImage( icons[ rightIcon ], 128 - arrowOffset, 65, Graphics.VCENTER | Graphics.RIGHT );
					
					if ( animFrame > 4 )
					{
						scrollLeft = false;
						scrollRight = false;
						animFrame = 0;
					}
				}
				break;
		}
	}

    /**
     * Draws a white triangle, then a smaller one in p_Color inset by about 2 pixels, leaving a
     * white outline. p_Vertical makes the tip point up or down, and p_Reverse true turns d to -1,
     * putting the base above the tip so the arrow points down. An even height is reduced by one so
     * both halves match; 16 becomes 15 with a half of 7.
     */
    private static void drawArrow(Graphics p_Graphics, int p_X, int p_Y, int p_Height, int p_Color, boolean p_Vertical, boolean p_Reverse) {
        int d = (p_Reverse) ? -1 : 1;// Direction
        if (p_Height % 2 == 0) p_Height--;
        p_Graphics.setColor(0xFFFFFF);
        if (p_Vertical) p_Graphics.fillTriangle(p_X,p_Y,p_X-(p_Height>>1),p_Y+d*(p_Height>>1),p_X+(p_Height>>1),p_Y+d*(p_Height>>1)); else 
        p_Graphics.fillTriangle(p_X,p_Y,p_X-d*(p_Height>>1),p_Y-(p_Height>>1),p_X-d*(p_Height>>1),p_Y+(p_Height>>1));
        p_Graphics.setColor(p_Color);
        if (p_Vertical) p_Graphics.fillTriangle(p_X,p_Y+d,p_X-(p_Height>>1)+2,p_Y+d*(p_Height>>1)-d,p_X+(p_Height>>1)-2,p_Y+d*(p_Height>>1)-d); else 
            p_Graphics.fillTriangle(p_X- d,p_Y,p_X+ - d*(p_Height>>1)+d,p_Y-(p_Height>>1)+2,p_X+-d*(p_Height>>1)+d,p_Y+(p_Height>>1)-2);
    }

	/**
	 * Only when selectable: fills the red message box (26 pixels lower on slot 6) and draws
	 * messageId on it.
	 */
	private static void drawSelection(Graphics p_Graphics)
	{
		if ( selectable )
		{
			p_Graphics.setColor( 0xFF0000 );
			
			if ( currentItem == 6 )
			{
				p_Graphics.fillRect( boxX, boxY + 26, boxWidth, boxHeight );
				drawTextIndex( messageId, p_Graphics, 65, boxY + 26 - 1, Graphics.HCENTER | Graphics.TOP );
			}
			else
			{
				p_Graphics.fillRect( boxX, boxY, boxWidth, boxHeight );
				drawTextIndex( messageId, p_Graphics, 65, boxY - 1, Graphics.HCENTER | Graphics.TOP );
			}
		}
	}
}
