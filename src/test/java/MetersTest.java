import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.Test;

/** The meters painted into an image, as the DSP loop has them repaint. */
public class MetersTest {

	static final int bar = 0x929292;

	static BufferedImage paint(Consumer<Graphics> paintComponent) {
		BufferedImage image = new BufferedImage(420, 60, BufferedImage.TYPE_INT_RGB);
		paintComponent.accept(image.getGraphics());
		return image;
	}

	@Test
	public void gainReductionBarReachesLeftFromZeroDb() {
		CompressionIndicator meter = new CompressionIndicator();
		meter.gainReduction = 0.5; // -6 dB
		BufferedImage image = paint(meter::paintComponent);
		for (int x = 151; x <= 210; x++) assertEquals("x=" + x, bar, image.getRGB(x, 5) & 0xFFFFFF);
		for (int x = 0; x < 149; x++) assertNotEquals("x=" + x, bar, image.getRGB(x, 5) & 0xFFFFFF);
		assertNotEquals(bar, image.getRGB(212, 5) & 0xFFFFFF);
	}

	@Test
	public void levelMeterMarksTheStereoPeaks() {
		LevelMeter meter = new LevelMeter();
		java.util.Arrays.fill(meter.lMeter, 1.0);
		java.util.Arrays.fill(meter.rMeter, -0.5);
		BufferedImage image = paint(meter::paintComponent);
		// a full-scale peak is red at 0 dB (x=410); -6 dB is green at 10 + 10*(40-6.02)
		assertEquals(0xDD0000, image.getRGB(410, 5) & 0xFFFFFF);
		assertEquals(0x00DD00, image.getRGB(349, 20) & 0xFFFFFF);
		// the bars rise by a tenth of the block peak a paint: 0.1 -> 40-20 = 20 units, 200 px
		assertEquals(bar, image.getRGB(209, 5) & 0xFFFFFF);
		assertNotEquals(bar, image.getRGB(211, 5) & 0xFFFFFF);
	}
}
