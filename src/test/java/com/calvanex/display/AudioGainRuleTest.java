/*
 * Checks that requested playback gains settle on 0, 6 or 12 dB as reported by the engine's
 * diagnostics. It also checks how PlaybackGain scales 16-bit little-endian PCM in place, clamping
 * at 32767 and -32768.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the playback gain keeps to 0, 6 and 12 dB and holds loud samples at the rails. */
@RunWith(RobolectricTestRunner.class)
public class AudioGainRuleTest {
    /**
     * Packs each sample low byte first, so -1000 (0xFC18) becomes 0x18, 0xFC.
     */
    static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void gainKeepsToStepsAndSaturates() {
        AndroidAudioEngine engine = new AndroidAudioEngine(RuntimeEnvironment.getApplication(), null);
        // Pairs of requested and reported dB: -6 and 2 give 0, 4 gives 6, 9 and 40 give 12; the
        // comma in the match keeps 1 from matching 12.
        int[][] steps = {{-6, 0}, {2, 0}, {4, 6}, {6, 6}, {9, 12}, {40, 12}};
        for (int[] step : steps) {
            engine.setPlaybackGainDb(step[0]);
            assertTrue(engine.diagnosticsString().contains("playbackGainDb=" + step[1] + ","));
        }
        int[] input = {1000, -1000, 20000, -20000, 32767, -32768};
        byte[] chunk = pcm(input);
        PlaybackGain.applyInPlace(chunk, 0);
        assertArrayEquals(pcm(input), chunk);
        PlaybackGain.applyInPlace(chunk, 6);
        assertArrayEquals(pcm(1995, -1995, 32767, -32768, 32767, -32768), chunk);
        // Rebuilt so 12 dB scales the original samples, not the 6 dB output.
        chunk = pcm(input);
        PlaybackGain.applyInPlace(chunk, 12);
        assertArrayEquals(pcm(3981, -3981, 32767, -32768, 32767, -32768), chunk);
        // An odd trailing byte and a missing chunk are left alone.
        byte[] odd = {0x10, 0x00, 0x7f};
        PlaybackGain.applyInPlace(odd, 12);
        // 0x0010 is 16, and 16 times about 3.98 gives 64, or 0x40; the unpaired 0x7f stays as it
        // was.
        assertArrayEquals(new byte[] {0x40, 0x00, 0x7f}, odd);
        PlaybackGain.applyInPlace(null, 6);
    }
}
