package systems.oblazo.jsimmanager.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The jSIMmanager application icon: a purple rounded-square tile carrying a gold
 * SIM card with a notched corner and a contact chip.
 *
 * <p>Sizes up to 26px use a <b>small</b> treatment (larger card, no sheen, no
 * rim); larger sizes add a top sheen on the tile and a faint gold inset rim.
 *
 * <p>{@link #appIcons()} returns the full multi-resolution set for
 * {@code setIconImages}. {@link #main} writes the PNG/ICO set for packaging:
 * {@code jsimmanager-*.png} + {@code jsimmanager.ico}.
 */
public final class AppIcon {
    private AppIcon() {}

    private static final Color DEEP_PURPLE   = new Color(0x3A0E3F);
    private static final Color PURPLE        = new Color(0x6D1B5E);
    private static final Color BRIGHT_PURPLE = new Color(0x9A2A6B);
    private static final Color GOLD_LIGHT    = new Color(0xFBE9A6);
    private static final Color GOLD          = new Color(0xE6C158);
    private static final Color GOLD_DEEP     = new Color(0xB8860B);
    /** Faint gold inset rim drawn around the tile at larger sizes. */
    private static final Color GOLD_EDGE     = new Color(230, 193, 88, 82);
    /** Faint gloss painted across the top half of the tile. */
    private static final Color GLOSS         = new Color(255, 255, 255, 26);

    /**
     * appIcons renders every size anew on each call; nothing is cached.
     */
    private static final int[] ICON_SIZES = {16, 20, 24, 32, 40, 48, 64, 128, 256, 512};

    /** The full multi-resolution icon set for {@link java.awt.Window#setIconImages}. */
    public static List<Image> appIcons() {
        List<Image> list = new ArrayList<>(ICON_SIZES.length);
        for (int s : ICON_SIZES) list.add(render(s));
        return list;
    }

    /** Renders the icon at {@code size}×{@code size} (transparent around the tile). */
    public static BufferedImage icon(int size) {
        return render(size);
    }

    // ---- renderer ------------------------------------------------------------

    private static BufferedImage render(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Inset is at least half a pixel; at 256px it is 5.12px, leaving a 245.76px tile.
        float inset = Math.max(0.5f, s * 0.02f);
        float tile = s - 2f * inset;
        float arc = s * 0.22f;
        RoundRectangle2D r = new RoundRectangle2D.Float(inset, inset, tile, tile, arc, arc);

        // Small treatment: the plain tile and a larger card, for 16–26px.
        boolean small = s <= 26;

        // -- Purple tile, diagonal gradient
        g.setPaint(new LinearGradientPaint(new Point2D.Float(inset, inset),
                new Point2D.Float(s - inset, s - inset), new float[]{0f, 0.55f, 1f},
                new Color[]{DEEP_PURPLE, PURPLE, BRIGHT_PURPLE}));
        // The gradient runs corner to corner, so at 1/0.55/0 purple lightens from top-left to
        // bottom-right.
        g.fill(r);

        // -- Gloss fading out over the top half of the tile
        if (!small) {
            // Clip is saved and restored so it doesn't limit the card drawn later.
            Shape clip = g.getClip();
            g.setClip(r);
            // The paint is vertical from the tile top to mid-height; below that the last stop
            // (fully transparent) is extended, so the lower half stays unchanged.
            g.setPaint(new LinearGradientPaint(new Point2D.Float(0f, inset),
                    new Point2D.Float(0f, s * 0.5f), new float[]{0f, 1f},
                    new Color[]{GLOSS, new Color(255, 255, 255, 0)}));
            g.fill(r);
            g.setClip(clip);
        }

        // -- Gold SIM card with its top-right corner cut off
        float cw = s * (small ? 0.6f : 0.52f);
        // Small sizes use a larger card: at 16px it is 9.6 by about 10.9px, centred at an offset
        // of 3.2px.
        float ch = s * (small ? 0.68f : 0.64f);
        float cx = (s - cw) / 2f;
        float cy = (s - ch) / 2f;
        // The notch scales with s, e.g. 0.17 × 256 ≈ 43.5px at full size.
        float cut = s * (small ? 0.2f : 0.17f);
        GeneralPath card = new GeneralPath();
        card.moveTo(cx, cy);
        card.lineTo(cx + cw - cut, cy);
        card.lineTo(cx + cw, cy + cut);                // NE diagonal notch
        card.lineTo(cx + cw, cy + ch);
        card.lineTo(cx, cy + ch);
        card.closePath();
        g.setPaint(new LinearGradientPaint(new Point2D.Float(0f, cy),
                new Point2D.Float(0f, cy + ch), new float[]{0f, 0.5f, 1f},
                new Color[]{GOLD, GOLD_LIGHT, GOLD}));
        g.fill(card);

        // -- Contact chip on the card
        float chw = cw * 0.6f;
        float chh = ch * 0.44f;
        float chx = cx + (cw - chw) / 2f;
        // The chip top sits lower on large sizes (17% vs 14% of card height), leaving the cut
        // corner clear.
        float chy = cy + ch * (small ? 0.14f : 0.17f);
        float chArc = chw * 0.22f;
        g.setPaint(new LinearGradientPaint(new Point2D.Float(0f, chy),
                new Point2D.Float(0f, chy + chh), new float[]{0f, 1f},
                new Color[]{GOLD_LIGHT, GOLD_DEEP}));
        RoundRectangle2D chip = new RoundRectangle2D.Float(chx, chy, chw, chh, chArc, chArc);
        g.fill(chip);

        // Contact separators: one vertical and two horizontal lines, clipped to the chip.
        Shape oldClip = g.getClip();
        // Lines overshoot the chip by 2px on each side; clipping trims them to the rounded outline
        // so their ends follow it.
        g.setClip(chip);
        // Deep purple at alpha 235, nearly opaque.
        g.setColor(new Color(DEEP_PURPLE.getRed(), DEEP_PURPLE.getGreen(), DEEP_PURPLE.getBlue(), 235));
        // Stroke never thinner than 1px, so separators stay visible at 32px (0.7px would blur).
        g.setStroke(new BasicStroke(Math.max(1f, s * 0.022f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        float vx = chx + chw / 2f;
        g.draw(new Line2D.Float(vx, chy - 2f, vx, chy + chh + 2f));
        float h1 = chy + chh / 3f;
        float h2 = chy + 2f * chh / 3f;
        g.draw(new Line2D.Float(chx - 2f, h1, chx + chw + 2f, h1));
        g.draw(new Line2D.Float(chx - 2f, h2, chx + chw + 2f, h2));
        g.setClip(oldClip);

        // Faint gold inset rim
        if (!small) {
            g.setPaint(GOLD_EDGE);
            g.setStroke(new BasicStroke(Math.max(1f, s / 64f)));
            // Half-pixel inset and one pixel smaller so a 1px stroke lands just inside the tile
            // edge.
            g.draw(new RoundRectangle2D.Float(inset + 0.5f, inset + 0.5f, tile - 1f, tile - 1f, arc, arc));
        }

        // Releases the graphics context; img stays usable.
        g.dispose();
        return img;
    }

    // ---- static asset export --------------------------------------------------

    /** Writes the packaging asset set: square PNGs plus a multi-size Windows .ico. */
    public static void exportAssets(Path dir) throws IOException {
        Files.createDirectories(dir);
        // Export sizes differ from ICON_SIZES; 20, 24 and 40 are not written as PNGs.
        int[] png = {16, 32, 48, 64, 128, 256, 512};
        for (int s : png) {
            ImageIO.write(render(s), "png", dir.resolve("jsimmanager-" + s + ".png").toFile());
        }
        writeIco(dir.resolve("jsimmanager.ico"), new int[] {16, 24, 32, 48, 64, 128, 256});
    }

    /** Minimal multi-resolution .ico container embedding PNG-compressed entries. */
    private static void writeIco(Path out, int[] sizes) throws IOException {
        byte[][] data = new byte[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            var bos = new ByteArrayOutputStream();
            ImageIO.write(render(sizes[i]), "png", bos);
            data[i] = bos.toByteArray();
        }
        try (OutputStream os = Files.newOutputStream(out)) {
            writeLE16(os, 0);            // reserved
            writeLE16(os, 1);            // type: icon
            writeLE16(os, sizes.length); // image count
            // 6-byte header plus 16 bytes per directory entry; with 7 images the first PNG starts
            // at 118.
            int offset = 6 + 16 * sizes.length;
            for (int i = 0; i < sizes.length; i++) {
                int s = sizes[i];
                // The size field is one byte, so 256 is stored as 0.
                os.write(s >= 256 ? 0 : s); // width  (0 = 256)
                os.write(s >= 256 ? 0 : s); // height (0 = 256)
                os.write(0);                // palette count
                os.write(0);                // reserved
                writeLE16(os, 1);           // planes
                writeLE16(os, 32);          // bits per pixel
                writeLE32(os, data[i].length);
                writeLE32(os, offset);
                offset += data[i].length;
            }
            // Image data is written in directory order, matching the running offsets above.
            for (byte[] d : data) os.write(d);
        }
    }

    /**
     * ICO integers are little-endian: low byte first.
     */
    private static void writeLE16(OutputStream os, int v) throws IOException {
        os.write(v & 0xFF);
        os.write((v >> 8) & 0xFF);
    }

    private static void writeLE32(OutputStream os, int v) throws IOException {
        os.write(v & 0xFF);
        os.write((v >> 8) & 0xFF);
        os.write((v >> 16) & 0xFF);
        os.write((v >> 24) & 0xFF);
    }

    /** CLI entry: writes the asset set to the given directory (default {@code icon-out}). */
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "icon-out");
        exportAssets(out);
        System.out.println("Wrote icon assets to " + out.toAbsolutePath());
    }
}
