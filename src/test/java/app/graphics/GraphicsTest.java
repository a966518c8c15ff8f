/*
 * Checks the graphics classes Geometry, TiledLayer, AnimatedSprite and Group against images made
 * on the emulated phone. Each test builds solid-colour images with the image helper and then
 * constructs layers or sprites from them. Results are checked either through the classes' own
 * queries or by painting onto a plain image and reading single pixels back with getRGB. The phone
 * is started once before any test, because images need its display.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Phone;

public class GraphicsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(); // images need the phone's display
    }

    /**
     * Returns a width by height image filled with one colour, so a pixel read back later shows
     * which image was painted there.
     */
    private static Image image(int width, int height, int colour) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void rectanglesSharingOnlyAnEdgeDoNotIntersectAndLog2RefusesNonPowers() {
        // A rectangle at x 0..9 and one starting at x 10 only touch, so intersects is false, while
        // one starting at x 9 overlaps by one pixel.
        assertFalse(Geometry.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(Geometry.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        // 16 is 2 to the 4th power, while 12 is no power of two and gives -1.
        assertEquals(4, Geometry.log2((byte) 16));
        assertEquals(-1, Geometry.log2((byte) 12));
    }

    @Test
    public void tileSizesMustBePowersOfTwoThatDivideTheImage() {
        byte[][] cells = {{1}};
        // Width 12 is not a power of two, and 32 is one but does not divide the 48-pixel image
        // width, so the constructor must refuse both.
        for (byte[] size : new byte[][] {{12, 16}, {32, 16}}) {
            try {
                new TiledLayer(image(48, 16, 0), size[0], size[1], cells, null);
                fail("tile size " + size[0] + " accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void solidTilesAreFoundInsideARectangleAndNotOutsideTheGrid() {
        // tile 2 is solid, at column 1, row 0 (x 16..31, y 0..15)
        TiledLayer layer = new TiledLayer(image(32, 16, 0), (byte) 16, (byte) 16, new byte[][] {{1, 2}, {1, 1}}, new byte[] {2});
        // (20, 5) lies in column 1, row 0, the solid tile, while x 40 is past the two-column grid
        // and y -1 is above it, so neither finds a tile.
        assertTrue(layer.isSolidAt(20, 5));
        assertFalse(layer.isSolidAt(40, 5));
        assertFalse(layer.isSolidAt(20, -1));
        assertTrue(layer.collidesWithRect(18, 2, 4, 4));
        // A 17-pixel-wide rectangle from x 0 reaches x 16, the solid tile's first pixel column,
        // and its rows 8..15 overlap that tile.
        assertTrue(layer.collidesWithRect(0, 8, 17, 16));
        // ends on the last pixel before the solid tile
        assertFalse(layer.collidesWithRect(0, 0, 16, 32));
    }

    @Test
    public void aLayerPlacedAwayFromTheOriginFindsAndPaintsItsCellsWhereItStands() {
        // tile 2 is solid; the layer stands at (32, 16), so its solid cell covers x 48..63, y 16..31
        TiledLayer layer = new TiledLayer(image(32, 16, 0x00FF00), (byte) 16, (byte) 16, new byte[][] {{1, 2}}, new byte[] {2});
        layer.setPosition(32, 16);
        // Queries now take screen coordinates, so (40, 20) falls in the layer's first, non-solid
        // cell at x 32..47.
        assertTrue(layer.isSolidAt(50, 20));
        assertFalse(layer.isSolidAt(40, 20));
        // The rectangle from x 44 is 8 wide, so it reaches x 51 inside the solid cell, while the
        // one at (32, 16) covers only the first cell.
        assertTrue(layer.collidesWithRect(44, 16, 8, 8));
        assertFalse(layer.collidesWithRect(32, 16, 16, 16));
        Image screen = image(64, 32, 0);
        layer.paint(screen.getGraphics());
        int[] pixels = new int[3];
        // Reads x 30, 31 and 32 on row 20. x 30 is left of the layer and stays black, and x 32 is
        // its first column and shows green; the mask drops the alpha byte.
        screen.getRGB(pixels, 0, 3, 30, 20, 3, 1);
        assertEquals(0, pixels[0] & 0xFFFFFF);
        assertEquals(0x00FF00, pixels[2] & 0xFFFFFF);
    }

    @Test
    public void spriteFramesMustDivideTheImageAndSequencesStayWithinTheRawFrames() {
        try {
            // 24 does not divide the 64-pixel width, so the frame layout is refused.
            new AnimatedSprite(image(64, 16, 0), 24, 16, null);
            fail("frame width 24 accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // 16 by 16 frames in a 64 by 16 image give raw frames 0 to 3, so 4 is out of range.
        AnimatedSprite sprite = new AnimatedSprite(image(64, 16, 0), 16, 16, null);
        try {
            sprite.setFrameSequence(new byte[] {0, 4});
            fail("raw frame 4 of 4 accepted");
        } catch (IndexOutOfBoundsException expected) {
            // refused
        }
        sprite.setFrameSequence(new byte[] {3, 1});
        // With the sequence {3, 1}, the first nextFrame moves to raw frame 1 and the second wraps
        // back to 3.
        sprite.nextFrame();
        assertEquals(1, sprite.getRawFrame());
        sprite.nextFrame();
        assertEquals(3, sprite.getRawFrame());
    }

    @Test
    public void anObjectMovesBetweenGroupsAndChildrenPaintInIndexOrder() {
        Group first = new Group();
        Group world = new Group();
        // A frame size of -1 is accepted here, and the pixel checks below show each sprite painted
        // as its whole 8 by 8 image.
        AnimatedSprite red = new AnimatedSprite(image(8, 8, 0xFF0000), -1, -1, null);
        AnimatedSprite blue = new AnimatedSprite(image(8, 8, 0x0000FF), -1, -1, null);
        first.add(blue);
        world.add(red);
        // Adding blue to world takes it out of first, as the two sizes show.
        world.add(blue);
        assertEquals(0, first.size());
        assertEquals(2, world.size());
        blue.setPosition(4, 0);
        Image screen = image(16, 8, 0);
        world.paint(screen.getGraphics(), 0, 0);
        int[] pixels = new int[3];
        // Reads x 2, 3 and 4 on row 4. Red covers x 0..7 and blue x 4..11, so x 4 shows whichever
        // child painted last, here blue at index 1.
        screen.getRGB(pixels, 0, 3, 2, 4, 3, 1);
        assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
        assertEquals(0x0000FF, pixels[2] & 0xFFFFFF);
        // added again, red moves to the top
        world.add(red);
        assertEquals(2, world.size());
        world.paint(screen.getGraphics(), 0, 0);
        screen.getRGB(pixels, 0, 3, 2, 4, 3, 1);
        // After red is added again it paints after blue, so x 4 turns red.
        assertEquals(0xFF0000, pixels[2] & 0xFFFFFF);
    }
}
