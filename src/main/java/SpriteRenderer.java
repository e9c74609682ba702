/*
 * Decodes palette-indexed, run-length encoded frames and draws them with Graphics.drawRGB. load
 * reads the index width, ARGB4444 palettes expanded to 8-bit channels and the pixel data, then
 * selects palette 0. frameOffsets, frameCount and frameInfo are not set by load and must be filled
 * before drawFrame. Buffers and frame geometry are static, so all instances share them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer 
{

	
	public SpriteRenderer ()
	{
	}


	
	private static final int MAX_PIXELS_IN_FRAME = 63;
	private static int[] defaultBuffer = new int [MAX_PIXELS_IN_FRAME];
	private static int[] drawBuffer;

	private int[][]   palettes;
	private int[][][] paletteCache;
	private int[][]   activePalette;
	private byte[]    pixelData;
	int[] frameOffsets;

	int paletteIndex;
	private int indexBits, indexMask;

	int frameCount;
	byte[] frameInfo;

	private static int frameWidth, frameHeight;
	private static int offsetX, offsetY;


	final void load( DataInputStream in )
	{
		try
		{
			indexBits = in.read()&0xFF;
			
			int dataLength = in.readInt();
			// The low indexBits bits of a data byte give a palette index and the high bits give a
			// run length. Example: indexBits 5 gives mask 0x1F and a 3-bit length.
			indexMask = 0xFF >> ( 8 - indexBits );

			palettes = new int [ in.read()&0xFF ] [];

			int paletteSize = in.read()&0xFF;
			
			for ( int p = 0; p < palettes.length; p++ )
			{
				palettes[p] = new int [ paletteSize ];

				for ( int k = 0; k < paletteSize; k++ )
				{
					int argb4444 = in.readUnsignedShort();

					// Multiplying each nibble by 0x11 repeats it across the byte. Example: 0xF80C
					// becomes 0xFF8800CC.
					palettes[p][k] = ( ( ( (argb4444&0xF000)>>>12 ) * 0x11000000 ) &0xFF000000 )
										| ( ( ( (argb4444&0x0F00)>>>8  ) * 0x00110000 ) &0x00FF0000 )
										| ( ( ( (argb4444&0x00F0)>>>4  ) * 0x00001100 ) &0x0000FF00 )
										| (   (  argb4444&0x000F         ) * 0x00000011 );	// for ARGB4444
				}
				
			}

			paletteCache = new int [ palettes.length ][][];
			selectPalette( 0 );
			
			pixelData = new byte[ dataLength ];
			in.readFully( pixelData );
		}
		catch (Exception ex){ 	}	}


	public final void selectPalette( int index )	{
		// Indexes past the last palette fall back to palette 0.
		if ( index >= palettes.length ) index = 0;
		paletteIndex = index;
		
		if ( paletteCache[index] == null )
		{
			paletteCache[index] = new int [ palettes[index].length ][];
			for ( int i = 0; i < paletteCache[index].length; i++ )
			{
				// Each cached row repeats one color, one entry longer than the largest run value,
				// so any run is a single arraycopy. Example: indexBits 5 gives rows of 8.
				paletteCache[index][i] = new int[ ( 0xFF >> indexBits ) + 1 ];
				for ( int k = 0; k <= ( 0xFF >> indexBits ); k++ ) paletteCache[index][i][k] = palettes[index][i];
			}
		}

		activePalette = paletteCache[index];
	}

	/**
		Decodes a run-length encoded frame with the selected palette and draws it at the given position.
	*/
	public final void drawFrame( int frame, int Pos_X, int Pos_Y, Graphics G )
	{
		if ( frame >= frameCount ) 
		{
			return;
		}
		if ( paletteIndex < 0 ) return;// palette not selected

		// get position and size of bounding box	
		frameWidth  = frameInfo[ frame<<2 ] &0xFF;
		frameHeight = frameInfo[(frame<<2)+1 ] &0xFF;
		offsetX   =        frameInfo[(frame<<2)+2];
		offsetY   =        frameInfo[(frame<<2)+3];

		if ( frameWidth <= 0 )  return;
		if ( frameHeight <= 0 ) return;

		int bufferSize = frameWidth * frameHeight;

		// Frames of up to 63 pixels reuse the shared default buffer, and larger frames get a new
		// array.
		drawBuffer = ( bufferSize > MAX_PIXELS_IN_FRAME ) ? new int [ bufferSize ] : defaultBuffer;
		int[] palette = palettes[ paletteIndex ];

		int index, offset = 0;

		index = frameOffsets[frame];
		while ( offset < bufferSize )
		{
			int length = ( pixelData[index] & 0xFF ) >> indexBits;	// high bits - number of repeating pixels

			// A zero length writes one pixel. A length n writes n+1 copies, so length 3 fills 4
			// pixels.
			if( length == 0 )
			{
				drawBuffer[ offset++ ] = palette[ pixelData[index++] & indexMask ];
			}
			else
			{
				System.arraycopy( activePalette[ pixelData[index++] & indexMask ], 0, drawBuffer, offset, ++length );
				offset += length;
			}
			
		}
		
		Pos_X += offsetX;
		Pos_Y += offsetY;
		// processAlpha true keeps the palette's alpha, and the scan length equals frameWidth
		// because rows are packed end to end.
		G.drawRGB( drawBuffer, 0, frameWidth, Pos_X, Pos_Y, frameWidth, frameHeight, true );

		drawBuffer = null;	// GC

	}

	

	
} // class SpriteRenderer
