/*
 * Points GameMap.graphics at an offscreen 176x208 image and reads single pixels back to check
 * drawing. It paints sprite 7 plain, mirrored and reaching above the play area. It decodes effect
 * frames in chosen palettes, once more from a stream that gives one byte per read. It also draws
 * an effect entity through Entity.render.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawTest
{
	private Image screen;

	@Before
	public void start() throws Exception
	{
		Game.start();
		screen = Image.createImage( 176, 208 );
		GameMap.graphics = screen.getGraphics();
	}

	private int pixel( int x, int y )
	{
		int[] rgb = new int[1];
		// getRGB gives ARGB, and the mask drops the alpha byte.
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void aSpritePaintsItsPartsMirroredAndClippedToThePlayArea()
	{
		Sprite sprite = GameMap.sprites[7];
		assertEquals( 10, sprite.parts.length );
		sprite.paint( 4, 50, 100, false, false );
		assertEquals( 0xD03030, pixel( 45, 90 ) );
		assertEquals( 0xFFFFFF, pixel( 55, 91 ) );
		assertEquals( 0xFFFFFF, pixel( 58, 95 ) );

		// Mirrored, the red part moves from left of x to right of it: 45 at x 50, 125 at x 120.
		sprite.paint( 4, 120, 100, true, false );
		assertEquals( 0xFFFFFF, pixel( 113, 91 ) );
		assertEquals( 0xD03030, pixel( 125, 91 ) );

		sprite.paint( 4, 50, 26, false, false );
		assertEquals( 0xD03030, pixel( 45, 18 ) );
		// Row 17 keeps the mutable image's starting white, so nothing is painted above the play
		// area's top row 18.
		assertEquals( 0xFFFFFF, pixel( 45, 17 ) );
	}

	@Test
	public void theEffectRendererDecodesAFrameInThePaletteOfTheVariant() throws Exception
	{
		SpriteRenderer effects = GameMap.effects;
		effects.selectPalette( 0 );
		effects.drawFrame( 0, 50, 100, GameMap.graphics );
		assertEquals( 0xFFFF88, pixel( 48, 96 ) );
		assertEquals( 0xFF8800, pixel( 49, 97 ) );
		effects.selectPalette( 1 );
		effects.drawFrame( 1, 80, 100, GameMap.graphics );
		assertEquals( 0x88FFFF, pixel( 77, 94 ) );
		assertEquals( 0x88FFFF, pixel( 82, 99 ) );
		effects.selectPalette( 7 );
		// A palette number out of range leaves palette 0 selected.
		assertEquals( 0, effects.paletteIndex );

		byte[] data = GameMap.loadResource( "/effects" );
		// One count byte, then four frameInfo bytes and a two-byte offset per frame, the order
		// loadData reads them in.
		int header = 1 + effects.frameCount * 6;
		SpriteRenderer chunked = new SpriteRenderer();
		chunked.frameCount = effects.frameCount;
		chunked.frameInfo = effects.frameInfo;
		chunked.frameOffsets = effects.frameOffsets;
		chunked.load( new DataInputStream( new ByteArrayInputStream( data, header, data.length - header )
		{
			public synchronized int read( byte[] b, int off, int len )
			{
				// At most one byte per call, so load has to keep reading until it has everything
				// it needs.
				return super.read( b, off, Math.min( len, 1 ) );
			}
		} ) );
		chunked.selectPalette( 1 );
		chunked.drawFrame( 1, 120, 100, GameMap.graphics );
		assertEquals( 0x88FFFF, pixel( 122, 99 ) );
	}

	@Test
	public void anEffectDrawsInThePaletteOfItsVariantOnlyInsideThePlayArea()
	{
		Entity effect = Entity.localPlayer.spawnChild( 37, 2, 0 );
		// x 3 is left of 7, so render returns before drawing; only the call at x 50 paints.
		effect.render( 3, 100 );
		effect.render( 50, 100 );
		assertEquals( 0x88FF88, pixel( 48, 96 ) );
	}
}
