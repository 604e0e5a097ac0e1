/*
 * Drives the whole program through its Swing window: start runs main once, then the tests click
 * buttons and menu items, move sliders, and check the DSP fields, readouts, status text and the
 * files the sound lines read and write. play feeds a long input, activates, waits for 4096 played
 * frames, deactivates and decodes them, while choose answers the modal file chooser from a Swing
 * timer. All tests share the one window and the static DSP1, so state such as slider values
 * carries over and each test sets the sliders it relies on. The last two tests call DSPAudio's
 * Compressor and Limiter directly on its transfer buffers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as main joins it, run in target/ with the stand-ins of stubs/ (see pom.xml): the
 * sound card reads capture.raw and writes playback.raw, cmd.exe writes cmd.exe.log.
 */
public class AudioCompressorLimiterTest {

	/**
	 * Relative paths, so both resolve against the working directory the tests run in.
	 */
	static final File capture = new File("capture.raw");
	static final File playback = new File("playback.raw");
	/** Four frames that repeat: below the threshold, compressed, compressed and limited (both signs). */
	static final short[] pattern = {8192, 19661, 32767, -32767};

	@BeforeClass
	public static void start() throws Exception {
		// The device offers capture only when capture.raw exists as main first probes it.
		Files.write(capture.toPath(), frames(1));
		// main returns with the window open, and every later test works on the static components
		// and DSP1 it filled.
		AudioCompressorLimiter.main(new String[0]);
	}

	/** count times the pattern, each value on both channels, as signed 16-bit little-endian. */
	static byte[] frames(int count) {
		// Four bytes per frame, two channels of two bytes each; count 1 gives 16 bytes.
		ByteBuffer b = ByteBuffer.allocate(pattern.length * count * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < pattern.length * count; i++)
			b.putShort(pattern[i % 4]).putShort(pattern[i % 4]);
		return b.array();
	}

	/** Activate with the pattern as input, Deactivate once 4096 frames are played; returns them. */
	static short[] play() throws Exception {
		// 22050 repeats are 88200 frames, far more than the 4096 read back, so the input outlasts
		// the wait below.
		Files.write(capture.toPath(), frames(22050));
		// Deleting first makes the polled length count only this run, since File.length is 0 for a
		// missing file.
		playback.delete();
		AudioCompressorLimiter.startBUTTON.doClick();
		// 16384 bytes are 4096 stereo 16-bit frames; the wait gives up after 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && playback.length() < 16384; i++) Thread.sleep(50);
		// While the loop runs, the input selector and Save stay disabled.
		assertFalse(AudioCompressorLimiter.inputMixer.isEnabled());
		assertFalse(AudioCompressorLimiter.menuItemSave.isEnabled());
		AudioCompressorLimiter.startBUTTON.doClick();
		synchronized (AudioCompressorLimiter.DSP1) { } // the loop has ended and closed both lines
		assertEquals("Activate", AudioCompressorLimiter.startBUTTON.getText());
		assertTrue(AudioCompressorLimiter.inputMixer.isEnabled());
		assertTrue(AudioCompressorLimiter.outputMixer.isEnabled());
		assertTrue(AudioCompressorLimiter.menuItemLoad.isEnabled());
		// 8192 shorts are 4096 frames × 2 channels; get throws BufferUnderflowException if fewer
		// bytes were written.
		short[] out = new short[8192];
		// Playback may continue past 16384 bytes before Deactivate, so only the first 8192 samples
		// are compared.
		ByteBuffer.wrap(Files.readAllBytes(playback.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}

	/** The sliders in the order of the settings file, compressor then limiter. */
	static final JSlider[] sliders = {AudioCompressorLimiter.sliderCompressorInputGain, AudioCompressorLimiter.sliderCompressorThreshold,
			AudioCompressorLimiter.sliderCompressorRatio, AudioCompressorLimiter.sliderCompressorAttack, AudioCompressorLimiter.sliderCompressorRelease,
			AudioCompressorLimiter.sliderCompressorGain, AudioCompressorLimiter.sliderLimiterThreshold, AudioCompressorLimiter.sliderLimiterRelease};

	/** Sets the first values.length sliders, in that order. */
	static void setSliders(int... values) {
		// Fewer values leave the remaining sliders as they were; more than eight would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) sliders[i].setValue(values[i]);
	}

	/** Approves the chooser with file once its modal dialog is up, then clicks item. */
	static void choose(JMenuItem item, File file) {
		// The timer fires on the event thread every 100 ms and stops itself only once the chooser
		// is showing.
		Timer timer = new Timer(100, e -> {
			if (AudioCompressorLimiter.fileCHOOSER.isShowing()) {
				((Timer) e.getSource()).stop();
				AudioCompressorLimiter.fileCHOOSER.setSelectedFile(file);
				AudioCompressorLimiter.fileCHOOSER.approveSelection();
			}
		});
		// It must start before doClick, which does not return until the modal dialog closes.
		timer.start();
		item.doClick();
	}

	@Test
	public void startOpensTheWindowWithTheSoundDevices() {
		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().startsWith("Audio Compressor & Limiter")));
		assertTrue(AudioCompressorLimiter.statusTXTArea.isShowing());
		assertTrue(AudioCompressorLimiter.startBUTTON.isShowing());
		assertTrue(AudioCompressorLimiter.bypassCBOX.isShowing());
		assertEquals("null [default]", AudioCompressorLimiter.inputMixer.getSelectedItem());
		assertEquals("null [default]", AudioCompressorLimiter.outputMixer.getSelectedItem());
		assertTrue(AudioCompressorLimiter.sliderLimiterRelease.isShowing());
		assertTrue(AudioCompressorLimiter.CompressorLevelMeter1.isShowing());
		assertTrue(AudioCompressorLimiter.LimiterLevelMeter1.isShowing());
		assertTrue(AudioCompressorLimiter.LevelMeter1.isShowing());
	}

	@Test
	public void activatePlaysTheInputThroughCompressorAndLimiter() throws Exception {
		// Ratio 40 gives 4.0 and limiter threshold -10 gives -1.0 dB, since both sliders are in
		// tenths; attack and release 0 make the gains follow the input at once.
		setSliders(0, -6, 40, 0, 0, 4, -10, 0);
		short[] out = play();
		// Threshold 10^(-6/20) = 0.5012, make-up 10^(4/20) = 1.585, limiter 10^(-1/20) = 0.8913:
		// 0.25 * 1.585 = 0.3962; 0.6 -> (0.5012 + 0.0988/4) * 1.585 = 0.8335;
		// 1.0 -> (0.5012 + 0.4988/4) * 1.585 = 0.992, limited to 0.8913; times 32768.
		short[] expected = {12983, 27311, 29204, -29204};
		// i / 2 turns the interleaved index into a frame; i = 5 is frame 2, input 32767, expected
		// 29204.
		for (int i = 0; i < out.length; i++)
			assertEquals("sample " + i, expected[i / 2 % 4], out[i], 1);
		// the meters got the last block: both gains reduced for the loud last frame, and a copy of its levels
		assertTrue(AudioCompressorLimiter.CompressorLevelMeter1.gainReduction < 0.63);
		// The limiter scales 0.992 to 0.8913, a factor of 0.8985, under 0.9.
		assertTrue(AudioCompressorLimiter.LimiterLevelMeter1.gainReduction < 0.9);
		assertArrayEquals(AudioCompressorLimiter.DSP1.lout, AudioCompressorLimiter.LevelMeter1.lMeter, 0);
	}

	@Test
	public void bypassPassesTheInputUnchanged() throws Exception {
		// A -30 dB threshold would change nearly every sample, so the exact match below proves
		// bypass skips processing.
		AudioCompressorLimiter.sliderCompressorThreshold.setValue(-30);
		AudioCompressorLimiter.bypassCBOX.doClick();
		assertEquals("Bypass Active", AudioCompressorLimiter.statusTXTArea.getText());
		short[] out = play();
		// Bypass is switched off again so later tests hear the processed signal.
		AudioCompressorLimiter.bypassCBOX.doClick();
		assertEquals("Bypass Inactive", AudioCompressorLimiter.statusTXTArea.getText());
		for (int i = 0; i < out.length; i++)
			assertEquals("sample " + i, pattern[i / 2 % 4], out[i]);
	}

	@Test
	public void activateWithoutCaptureShowsNoInputLine() throws Exception {
		// With capture.raw gone, the device offers no input line.
		capture.delete();
		AudioCompressorLimiter.startBUTTON.doClick();
		// The status is polled up to 100 × 50 ms.
		for (int i = 0; i < 100 && !AudioCompressorLimiter.statusTXTArea.getText().startsWith("No"); i++) Thread.sleep(50);
		assertEquals("No Input Audio Line Available!", AudioCompressorLimiter.statusTXTArea.getText());
		// After the failure the input selector is usable again.
		assertTrue(AudioCompressorLimiter.inputMixer.isEnabled());
		// A second click brings the button back to Activate so later tests start idle.
		AudioCompressorLimiter.startBUTTON.doClick();
		assertEquals("Activate", AudioCompressorLimiter.startBUTTON.getText());
	}

	@Test
	public void compressorSlidersSetTheDspAndTheReadouts() {
		// Ratio 25 is 2.5 and release 12 is 1.2 s (tenths); attack 250 is 0.025 s, shown as 25.0
		// ms; the dB values pass through unchanged.
		setSliders(5, -20, 25, 250, 12, 7);
		DSPAudio dsp = AudioCompressorLimiter.DSP1;
		assertEquals(5.0, dsp.compressorInputGain, 0);
		assertEquals(-20.0, dsp.compressorThreshold, 0);
		assertEquals(2.5, dsp.compressorRatio, 1e-9);
		assertEquals(0.025, dsp.compressorAttack, 1e-9);
		assertEquals(1.2, dsp.compressorRelease, 1e-9);
		assertEquals(7.0, dsp.compressorGain, 0);
		assertEquals("2.5", AudioCompressorLimiter.fieldCompressorRatio.getText());
		assertEquals("25.0", AudioCompressorLimiter.fieldCompressorAttack.getText());
		assertEquals("1.2", AudioCompressorLimiter.fieldCompressorRelease.getText());
	}

	@Test
	public void limiterSlidersSetTheDspAndTheReadouts() {
		// Threshold is in tenths of a dB (-35 gives -3.5) and release in hundredths of a second
		// (25 gives 0.25).
		AudioCompressorLimiter.sliderLimiterThreshold.setValue(-35);
		AudioCompressorLimiter.sliderLimiterRelease.setValue(25);
		assertEquals(-3.5, AudioCompressorLimiter.DSP1.limiterThreshold, 1e-9);
		assertEquals(0.25, AudioCompressorLimiter.DSP1.limiterRelease, 1e-9);
		assertEquals("-3.5", AudioCompressorLimiter.fieldLimiterThreshold.getText());
		assertEquals("0.25", AudioCompressorLimiter.fieldLimiterRelease.getText());
	}

	@Test
	public void saveThenLoadRestoresTheSettings() throws Exception {
		File dir = Files.createTempDirectory("cfg").toFile();
		// 2.9 ms and 0.29 s are stored as 0.0029 and 0.29, whose products fall just below 29.
		int[] values = {3, -12, 35, 29, 8, 5, -20, 29};
		setSliders(values);
		choose(AudioCompressorLimiter.menuItemSave, new File(dir, "preset"));
		assertEquals("Configuration saved", AudioCompressorLimiter.statusTXTArea.getText());
		// The file holds two lines of 0 and then the eight settings in slider order; ".cfg" is
		// appended to a name without it.
		assertEquals(Arrays.asList("0", "0", "3.0", "-12.0", "3.5", "0.0029", "0.8", "5.0", "-2.0", "0.29"),
				Files.readAllLines(new File(dir, "preset.cfg").toPath()));

		// Resetting to the minimums makes the load below responsible for every value checked.
		for (JSlider slider : sliders) slider.setValue(slider.getMinimum());
		choose(AudioCompressorLimiter.menuItemLoad, new File(dir, "preset.cfg"));
		assertEquals("Configuration loaded", AudioCompressorLimiter.statusTXTArea.getText());
		// The slider name labels the failing value.
		for (int i = 0; i < sliders.length; i++) assertEquals(sliders[i].getName(), values[i], sliders[i].getValue());
		assertEquals(0.0029, AudioCompressorLimiter.DSP1.compressorAttack, 1e-12);
		assertEquals(0.29, AudioCompressorLimiter.DSP1.limiterRelease, 1e-12);
		assertEquals("2.9", AudioCompressorLimiter.fieldCompressorAttack.getText());
		assertEquals("0.29", AudioCompressorLimiter.fieldLimiterRelease.getText());

		// choosing the saved file overwrites it
		sliders[5].setValue(9);
		choose(AudioCompressorLimiter.menuItemSave, new File(dir, "preset.cfg"));
		assertEquals("9.0", Files.readAllLines(new File(dir, "preset.cfg").toPath()).get(7));
		// A name already ending in .cfg gets no second extension.
		assertFalse(new File(dir, "preset.cfg.cfg").exists());
		choose(AudioCompressorLimiter.menuItemLoad, new File(dir, "missing.cfg"));
		assertEquals("Unable to load the Configuration!", AudioCompressorLimiter.statusTXTArea.getText());
		// The parent folder does not exist, so writing fails.
		choose(AudioCompressorLimiter.menuItemSave, new File(dir, "no/such/folder"));
		assertEquals("Unable to save the Configuration!", AudioCompressorLimiter.statusTXTArea.getText());
	}

	@Test
	public void onlineInfoRunsTheCommandShell() throws Exception {
		File log = new File("cmd.exe.log");
		log.delete();
		AudioCompressorLimiter.menuItemAbout.doClick();
		// The shell writes its log asynchronously, so it is polled up to 5 s.
		for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(50);
		// The log holds a single line, the address the menu item passes to the shell.
		assertEquals(Arrays.asList("http://www.compressor-app.example"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void compressorDividesTheExcessAboveThresholdByTheRatio() {
		// The expected value implies a default ratio of 2 and no input or make-up gain: t =
		// 0.5012, so 0.9 becomes 0.5012 + 0.3988 / 2 = 0.7006.
		DSPAudio dsp = new DSPAudio();
		dsp.compressorThreshold = -6;
		dsp.compressorRelease = 0;
		Arrays.fill(dsp.lTransfer, 0.9);
		// The negative channel checks that compression works on magnitude and keeps the sign.
		Arrays.fill(dsp.rTransfer, -0.9);
		dsp.Compressor();
		double t = Math.pow(10, -6 / 20.0);
		assertEquals(t + (0.9 - t) / 2, dsp.lTransfer[255], 1e-9);
		assertEquals(-(t + (0.9 - t) / 2), dsp.rTransfer[255], 1e-9);

		// ratio 1 leaves only the make-up gain
		dsp.compressorRatio = 1.0;
		dsp.compressorGain = 6;
		Arrays.fill(dsp.lTransfer, 0.9);
		dsp.Compressor();
		// 0.9 × 1.995 = 1.796, so the compressor itself does not clip above 1.
		assertEquals(0.9 * Math.pow(10, 6 / 20.0), dsp.lTransfer[0], 1e-9);
	}

	@Test
	public void limiterKeepsEverySampleUnderItsThreshold() {
		DSPAudio dsp = new DSPAudio();
		dsp.limiterThreshold = -3;
		// The left channel peaks at 1.5, above t = 0.7079; the right never passes 0.3 and is
		// checked all the same.
		for (int i = 0; i < 256; i++) {
			dsp.lTransfer[i] = 1.5 * Math.sin(i / 10.0);
			dsp.rTransfer[i] = 0.3 * Math.cos(i / 3.0);
		}
		double[] in = dsp.lTransfer.clone();
		dsp.Limiter();
		double t = Math.pow(10, -3 / 20.0);
		for (int i = 0; i < 256; i++) {
			assertTrue("sample " + i, Math.abs(dsp.lTransfer[i]) <= t + 1e-12);
			assertTrue("sample " + i, Math.abs(dsp.rTransfer[i]) <= t + 1e-12);
		}
		// in[1] is 1.5 sin(0.1) = 0.1498, below the threshold.
		assertEquals(in[1], dsp.lTransfer[1], 0); // under the threshold at the start: unchanged
		// lout holds the same values as lTransfer after limiting.
		assertArrayEquals(dsp.lTransfer, dsp.lout, 0);
	}
}
