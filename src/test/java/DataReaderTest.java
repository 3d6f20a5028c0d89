import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start rests on: the bundle reader, the image table and the text reader. */
public class DataReaderTest {

    @BeforeClass
    public static void start() {
        Player.start();
    }

    @Test
    public void bundleEntriesAreFoundByTheirOffsets() {
        assertEquals("Map", GameCore.getText(18));
        assertEquals("Hero A", GameCore.getText(20));
        assertEquals("New game", GameCore.getText(60));
        assertEquals("Cancel", GameCore.getText(542));
        // items.bin: 16-byte records, d0 the name text
        GameCore.loadItem(75);
        assertEquals("Bronze Sword", GameCore.getText(GameCore.dataRecord[0]));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Pixel (x, y) of the transformed image, read from the source of size w x h by the code's rule. */
    private static void assertTransform(int sourceId, int id, int code) {
        Image source = GameCore.loadImage(sourceId);
        Image image = GameCore.loadImage(id);
        int w = source.getWidth(), h = source.getHeight();
        boolean turned = code > 3;
        assertEquals(turned ? h : w, image.getWidth());
        assertEquals(turned ? w : h, image.getHeight());
        int[] from = pixels(source), to = pixels(image);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int sx, sy;
                switch (code) {
                    case 1: sx = w - 1 - x; sy = y; break;
                    case 2: sx = x; sy = h - 1 - y; break;
                    case 3: sx = w - 1 - x; sy = h - 1 - y; break;
                    case 4: sx = y; sy = h - 1 - x; break;
                    default: sx = w - 1 - y; sy = x; break;
                }
                assertEquals("image " + id + " at " + x + "," + y, from[sy * w + sx], to[y * image.getWidth() + x]);
            }
        }
    }

    @Test
    public void imageTableGivesSpritePaletteAndTransform() {
        Image hero = GameCore.loadImage(7);
        assertEquals(24, hero.getWidth());
        // palette index 0 is transparent, the others take the palette's colour
        int[] rgb = pixels(hero);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xff3070e0, rgb[10]);
        assertTransform(47, 49, 1);
        assertTransform(46, 48, 2);
        assertTransform(7, 13, 3);
        assertTransform(7, 10, 4);
        assertTransform(7, 16, 7);
    }

    @Test
    public void textCodesAreReplacedAndPagesSplit() {
        assertEquals("5%|\u00be-VAR", GameCore.getTextPage(999, 999, 0, "5\u0001\u0002\u0001\r\u0001\u0012-\u0001c"));
        assertEquals("v" + GameCanvas.version, GameCore.getTextPage(999, 999, 0, "v\u0001\u001f"));
        String two = "first\nsecond";
        assertEquals("second", GameCore.getTextPage(999, GameCore.lineHeight, 1, two));
        assertEquals(2, GameCore.pageIndex);
    }
}
