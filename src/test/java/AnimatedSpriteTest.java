import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The animation rules: frames cut from a sheet, derived (transformed) copies,
// stepping at the ends of looping and once-animations.
public class AnimatedSpriteTest {

    // Draws the sprite's current frame alone and returns its pixels
    static int[] pixels(AnimatedSprite s, int transform, int w, int h) {
        // The image has the frame's size, so the pixel at (x, y) lands at index y * w + x.
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Black first, so any pixel the frame leaves undrawn reads as 0.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        s.renderTransformed(g, 0, 0, transform, true);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    @Test
    public void derivedAnimationsDrawTheirFramesTransformed() throws Exception {
        Phone.boot();
        // A sheet of two 3 x 2 frames, each pixel its own colour
        Image sheet = Image.createImage(6, 2);
        Graphics g = sheet.getGraphics();
        for (int i = 0; i < 12; i++) {
            // Pixel i gets 0x101010 * (i + 1): twelve distinct, non-black colours. Frame 1 starts
            // at column 3, so its top-left is i = 3, 0x404040.
            g.setColor(0x101010 * (i + 1));
            g.fillRect(i % 6, i / 6, 1, 1);
        }
        ((Hashtable) Phone.get(AnimatedSprite.class, "cache")).put("/sheet", sheet);
        AnimatedSprite s = new AnimatedSprite();
        s.create(3);
        assertTrue(s.addAnimation(0, "/sheet", 0, 0, 3, 2, 2, 100, 0, true));
        // Slots 1 and 2 copy animation 0 with transforms 2 and 5, Sprite.TRANS_MIRROR and
        // Sprite.TRANS_ROT90.
        assertTrue(s.deriveAnimation(0, 1, 2));
        assertTrue(s.deriveAnimation(0, 2, 5));
        s.setCurrentFrame(1);
        int[] plain = pixels(s, 0, 3, 2);
        assertEquals(0x404040, plain[0] & 0xFFFFFF);
        // Mirrored: each row reversed
        s.selectAnimation(1);
        s.setCurrentFrame(1);
        int[] mirrored = pixels(s, 0, 3, 2);
        for (int i = 0; i < 6; i++) {
            // Pixel (x, y) of the frame appears at (2 - x, y) in the mirrored one.
            assertEquals(plain[i], mirrored[(i / 3) * 3 + 2 - i % 3]);
        }
        // A mirror drawn on the mirrored copy gives the frame back
        assertEquals(plain[4], pixels(s, 2, 3, 2)[4]);
        // Rotated by 90 then mirrored is the transpose (Sprite.TRANS_MIRROR_ROT270)
        s.selectAnimation(2);
        s.setCurrentFrame(1);
        // The turned frame is 2 wide and 3 high.
        int[] t = pixels(s, 2, 2, 3);
        for (int i = 0; i < 6; i++) {
            // Pixel (x, y) of the frame appears at (y, x), index x * 2 + y in a 2-wide image.
            assertEquals(plain[i], t[(i % 3) * 2 + i / 3]);
        }
    }

    @Test
    public void framesStepToTheEndsByType() throws Exception {
        Phone.boot();
        AnimatedSprite s = new AnimatedSprite();
        s.create(2);
        assertFalse(s.addAnimation(0, "/none.png", 0, 0, 24, 36, 2, 100, 0, true));
        // Four 24 x 24 frames fit the sheet and five do not, so a frame count beyond the sheet is
        // refused.
        assertFalse(s.addAnimation(0, "/stars.png", 0, 0, 24, 24, 5, 100, 0, true));
        assertTrue(s.addAnimation(0, "/stars.png", 0, 0, 24, 24, 4, 100, 0, true));
        // The ninth argument picks the type: 0 loops, 1 plays once.
        assertTrue(s.addAnimation(1, "/stars.png", 0, 0, 24, 24, 3, 100, 1, true));
        // The count is that of animation 0, still the selected one after adding animation 1.
        assertEquals(4, s.getFrameCount());
        for (int i = 0; i < 3; i++) {
            // nextFrame answers false while it steps inside the animation and true once it reaches
            // the end.
            assertFalse(s.nextFrame());
        }
        // A loop starts over past its last frame
        assertTrue(s.nextFrame());
        assertEquals(0, s.getCurrentFrame());
        // A once-animation stays at its last frame
        s.selectAnimation(1);
        s.setCurrentFrame(2);
        assertTrue(s.nextFrame());
        assertTrue(s.nextFrame());
        assertEquals(2, s.getCurrentFrame());
        s.setCurrentFrame(0);
        // Stepping back from frame 0 wraps to the last frame even in a once-animation.
        s.previousFrame();
        assertEquals(2, s.getCurrentFrame());
        // Selecting a reset animation again starts it over
        s.selectAnimation(0);
        s.selectAnimation(1);
        assertEquals(0, s.getCurrentFrame());
    }
}
