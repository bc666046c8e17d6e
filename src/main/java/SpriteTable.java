/*
 * Draws sprites described by seven-byte records in a table fetched through Gfx. Each record holds
 * an image number, two signed pivot offsets, an unsigned width and height, and the frame's x and y
 * inside the sheet. Drawing narrows the clip to the frame within the caller's clip, draws the
 * whole sheet shifted so that the frame lands at the anchor, and then restores the clip. loadTable
 * must run before any other method here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTable
{
	public static byte[] data;

	public final static void loadTable()
	{
		data = Gfx.loadResourceById( 8 );
	}

	/**
	 *	Draw a sprite from the table.
	 */
	public final static void drawSprite( Graphics g, int spriteIndex, int x, int y, int anchor )
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Records are seven bytes apart, so sprite 3 starts at byte 21.
		int idx = spriteIndex * 7;

		int image = data[ idx++ ] & 255;
		int cpx = data[ idx++ ];
		int cpy = data[ idx++ ];	
		int cw_ = data[ idx++ ] & 255;
		int ch_ = data[ idx++ ] & 255;

		// RIGHT, HCENTER and the custom 0x80 pivot flag are tested in that order, and LEFT leaves
		// x unchanged. For example, a 20-pixel-wide sprite drawn HCENTER at x 50 starts at 40.
		if( 0 != ( anchor & Graphics.RIGHT ) )
		{
			x -= cw_;
		}
		else if( 0 != ( anchor & Graphics.HCENTER ) )
		{
			x -= cw_ / 2;
		}
		else if( 0 != ( anchor & 0x80 ) )
		{
			x -= cpx;
		}

		// Vertical anchoring follows the same pattern, with the custom 0x100 flag using the signed
		// pivot cpy.
		if( 0 != ( anchor & Graphics.BOTTOM ) )
		{
			y -= ch_;
		}
		else if( 0 != ( anchor & Graphics.VCENTER ) )
		{
			y -= ch_ / 2;
		}
		else if( 0 != ( anchor & 0x100 ) )
		{
			y -= cpy;
		}

		// Intersecting the frame with the saved clip keeps the sprite inside whatever area the
		// caller had already limited drawing to.
		g.setClip( x, y, cw_, ch_ );
		g.clipRect( cx, cy, cw, ch );

		Image tsImage;
		if( null != ( tsImage = Gfx.getImage( image + 9 ) ) )
		{
			// The sheet is shifted back by the frame's source offset. For example, a frame at
			// sheet x 32 drawn at x 10 places the sheet at -22. If the image is missing nothing is
			// drawn, but the clip is still restored.
			g.drawImage( tsImage,  x - (data[ idx++ ] & 255 ),  y - (data[ idx ] & 255 ), Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( cx, cy, cw, ch );
	}

	public final static int getImageId( int spriteIndex )
	{
		// Uses the same +9 image offset that the draw methods apply.
		return (data[ spriteIndex * 7 ] & 0xff) + 9;
	}


	/**
	 *	Draw a sprite from the table in a rectangle.
	 */
	public final static void drawSpriteInRect( Graphics g, int spriteIndex, int x, int y, int rx, int ry, int rw, int rh, int anchor )
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int idx = spriteIndex * 7;

		int image = data[ idx++ ] & 255;
		int cpx = data[ idx++ ];
		int cpy = data[ idx++ ];	
		int cw_ = data[ idx++ ] & 255;
		int ch_ = data[ idx++ ] & 255;

		if( 0 != ( anchor & Graphics.RIGHT ) )
		{
			x -= cw_;
		}
		else if( 0 != ( anchor & Graphics.HCENTER ) )
		{
			x -= cw_ / 2;
		}
		else if( 0 != ( anchor & 0x80 ) )
		{
			x -= cpx;
		}

		if( 0 != ( anchor & Graphics.BOTTOM ) )
		{
			y -= ch_;
		}
		else if( 0 != ( anchor & Graphics.VCENTER ) )
		{
			y -= ch_ / 2;
		}
		else if( 0 != ( anchor & 0x100 ) )
		{
			y -= cpy;
		}

		// The clip is the sub-rectangle rx, ry, rw, rh measured from the anchored top-left, so
		// only that part of the frame shows.
		g.setClip( x + rx, y + ry, rw, rh );
		g.clipRect( cx, cy, cw, ch );

		Image tsImage;
		if( null != ( tsImage = Gfx.getImage( image + 9 ) ) )
		{
			g.drawImage( tsImage,  x - (data[ idx++ ] & 255 ),  y - (data[ idx ] & 255 ), Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( cx, cy, cw, ch );
	}

	public final static int getWidth( int spriteIndex )
	{
		// Width and height are read unsigned, from 0 to 255 pixels.
		return 255 & data[ spriteIndex * 7 + 3 ];
	}
	public final static int getHeight( int spriteIndex )
	{
		return 255 & data[ spriteIndex * 7 + 4 ];
	}
}
