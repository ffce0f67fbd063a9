/*
 * Runs the icon exporter's main into a temporary folder, then checks each PNG's width, the ICO
 * header, and where the first and last images sit in the ICO.
 */
package systems.oblazo.jsimmanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppIconTest {

    @Test
    void exportWritesSevenPngsAndAnIco(@TempDir Path dir) throws Exception {
        AppIcon.main(new String[] {dir.resolve("out").toString()});
        for (int s : new int[] {16, 32, 48, 64, 128, 256, 512}) {
            assertEquals(s, ImageIO.read(dir.resolve("out/jsimmanager-" + s + ".png").toFile()).getWidth());
        }
        byte[] ico = Files.readAllBytes(dir.resolve("out/jsimmanager.ico"));
        ByteBuffer b = ByteBuffer.wrap(ico).order(ByteOrder.LITTLE_ENDIAN);
        // The ICO header puts type 1 at byte 2 and the image count at byte 4, and its 16-byte
        // entries start at byte 6.
        assertEquals(1, b.getShort(2));
        assertEquals(7, b.getShort(4));
        // Image data follows the seven entries, so the first offset is 6 + 7 × 16 = 118.
        assertEquals(118, b.getInt(6 + 12));
        // The first entry's PNG signature sits where its offset points.
        assertEquals((byte) 0x89, ico[118]);
        assertEquals('P', ico[119]);
        int lastOffset = b.getInt(6 + 16 * 6 + 12);
        // The last entry's data must end exactly at the end of the file.
        assertEquals(ico.length, lastOffset + b.getInt(6 + 16 * 6 + 8));
        // The 512 image's width byte is 0, since 512 cannot fit in one byte.
        assertTrue(ico[6 + 16 * 6] == 0);
    }
}
