/*
 * Reads tiled sprite data from a stream and draws one orientation of it from a shared image onto
 * GameMap.graphics. read must run before paint, and paint calls loadImage lazily once
 * GameMap.images holds an entry for this type. Each placement picks a source rectangle, offsets it
 * from the anchor, optionally mirrors it, and clips it to a fixed window unless the type is
 * exempt. It is then drawn with drawImage or drawRegion.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled sprite: rects holds 4-byte source rectangles, parts holds 4-byte placements per
 * orientation.
 */
public final class Sprite
{
	private int type = -1;
	
	public byte[] rects, maskData;
	public byte[][] parts, extras;
	public Image image;
	private int imageWidth, imageHeight;


	public final void read( DataInputStream in ) throws IOException
	{
		// paint looks up an image only when type is at least 0x75, since type minus 0x75 indexes
		// GameMap.images.
		type = in.readShort();
			int rectBytes = in.readShort() * 4;
			rects = new byte[ rectBytes ];

			GameMap.readFully( in, rects, 0, rectBytes );

			int n = in.readShort();
			// The low bit is a flag, and the remaining bits give the orientation count. When the
			// bit is clear, each orientation is preceded by 8 bytes kept in maskData. Example: 7
			// gives 3 orientations and no mask bytes, while 6 gives 3 orientations and 24 mask
			// bytes.
			boolean singleFrame = ( ( n & 1 ) == 0 );

			n >>= 1;

			if ( singleFrame )
			{
				maskData = new byte[ n << 3 ];
			}
			parts = new byte[n][];

			for ( int i = 0; i < n; i++ )
			{
				if ( singleFrame )
					GameMap.readFully( in, maskData, i<<3, 8 );

				// The count is in placements of 4 bytes each.
				int size = in.readByte() * 4;
				parts[i] = new byte[size];
				
				GameMap.readFully( in, parts[i], 0, size );
			}

			n = in.readUnsignedByte();
			extras = new byte[n][];
			for ( int i = 0; i < n; i++ )
			{
				// Each extras entry holds size pairs of bytes.
				int size = in.readByte();
				extras[i] = new byte[ size << 1 ];

				GameMap.readFully( in, extras[i], 0, size << 1 );
			}
	}

	
	/**
	* Binds the sprite to its loaded image; without an image the frame data is dropped, except for type 0xBE.
	*/
	public final void loadImage()
	{
		image = GameMap.images[type - 0x75];
		
		if (image != null)
		{
			imageWidth  = image.getWidth();
			imageHeight = image.getHeight();
		}
		else
		{
			if(type==0xBE){
				
			}else{
				rects = null;
				parts = null;
				return;
			}
		}
	}
	/**
	 * Negative orientation draws nothing. Each placement has a rectangle index, transform bits (2
	 * for horizontal flip, 1 for vertical) and signed x and y offsets.
	 */
	public final void paint( int orientation, int X, int Y, boolean mirrorX, boolean mirrorY)
	{
		
		if ( orientation < 0 ) return;
		if(image==null){
			if ( (type - 0x75) >= 0 && GameMap.images[type - 0x75] != null) 	loadImage();
			else return;			
		}
		
		
		if(image==null){
			
			return;
		}
		byte[] placements = parts[orientation];
		
				for ( int j = 0; j < placements.length; j += 4 )
				{
					
					// The placement's first byte picks a rectangle; shifting by 2 turns it into a
					// byte offset into rects.
					int rect = (placements[j] & 0xff) << 2 ;
					int transform = placements[j + 1] & 0xff;

					
					int xTile = rects[ rect ] & 0xFF;
					int yTile = rects[ rect + 1 ] & 0xFF;

					
					int tileW = rects[ rect + 2 ] & 0xFF;
					int tileH = rects[ rect + 3 ] & 0xFF;
					

					int x = X, y = Y;

					// Mirroring subtracts the offset and toggles the matching transform bit. A set
					// bit then moves the anchor back by the tile size, so a flipped tile ends at
					// the anchor. Example: X 100, offset 5, width 10, with the bit initially
					// clear: x becomes 95, then 85.
					if ( mirrorX )
					{
						x -= placements[j + 2];
						transform ^= 2;
					}
					else
					{
						x += placements[j + 2];
					}

					if ( mirrorY )
					{
						y -= placements[j + 3];
						transform ^= 1;
					}
					else
					{
						y += placements[j + 3];
					}

					if ( ( transform & 2 ) != 0 ) x -= tileW;
					if ( ( transform & 1 ) != 0 ) y -= tileH;
					// The correct sizes keep the rectangle's full extent for the visibility test
					// and clip, while tileW and tileH are cut to stay inside the image for
					// drawRegion.
					int correctTileW = tileW;
					int correctTileH = tileH;
					if ( (xTile + tileW) > imageWidth  ) tileW = imageWidth  - xTile;
					if ( (yTile + tileH) > imageHeight ) tileH = imageHeight - yTile;

					// Types 0x75, 0x78 and 0x79 bypass the window trimming below.
					if(	  (type		!= 0x79)
						& (type		!= 0x78)
						& (type		!= 0x75) )
					{
							// clip to the visible area x 0..176, y 18..190
							if ( (y + correctTileH) >= 18 &&
								 (y) < 190 &&
								 (x + correctTileW) >= 0 &&
								 (x) < 176 ) 
							{
								int diff;

								// The top is trimmed by advancing yTile only when the tile is not
								// flipped vertically; when it is flipped, the hidden rows come
								// from the bottom of the source. Example: y 10 and height 20 give
								// diff 8, so 12 rows are drawn from y 18.
								if ( ( diff = 18 - y ) > 0 )
								{
									if ( ( transform & 1 ) == 0 ) yTile += diff;
									correctTileH = correctTileH - diff;
									tileH = tileH - diff;
									y = 18;
								}
								else if ( ( diff = ( y + correctTileH ) - 190 ) > 0 )					{
									if ( ( transform & 1 ) != 0 ) yTile += diff;
									correctTileH = correctTileH - diff;
									tileH = tileH - diff;
								}

								if ( ( diff = 0 - x ) > 0 )
								{
									if ( ( transform & 2 ) == 0 ) xTile += diff;
									correctTileW = correctTileW - diff;
									tileW = tileW - diff;
									x = 0;
								}
								else if ( ( diff = ( x + correctTileW ) - 176 ) > 0 )
								{
									if ( ( transform & 2 ) != 0 ) xTile += diff;
									correctTileW = correctTileW - diff;
									tileW = tileW - diff;
								}
							} else continue;			
						}
						
						// Transform values other than 1, 2 and 3, including 0, become -1 and are
						// drawn unflipped.
						if ( tileH > 0 && tileW > 0 && correctTileH > 0 && correctTileW > 0 )
						{
							// 1 = mirror + rotate 180, 2 = mirror, 3 = rotate 180
							switch ( transform )
							{
								case 1  : transform = 1; break;
								case 2  : transform = 2; break;
								case 3  : transform = 3; break;
								default : transform = -1; break;
							}
							// draw
							GameMap.clipRect(GameMap.graphics, x, y, correctTileW, correctTileH);
							// Unflipped tiles draw the whole image shifted so that xTile, yTile
							// lands at x, y, and the clip just set limits the output to the tile.
							if ( transform == -1 ) 
							{
								GameMap.graphics.drawImage( image, x - xTile, y - yTile, Graphics.LEFT | Graphics.TOP );	
								
							}
							else 
							{
								GameMap.graphics.drawRegion( image, xTile, yTile, tileW, tileH, transform, x, y, Graphics.LEFT | Graphics.TOP );
								
							}
						}
					}
				}

}
