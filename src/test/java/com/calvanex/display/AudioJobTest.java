package com.calvanex.display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J19 through the app as the start joins it, with the computer stand-in: its tone on the phone's
 * speaker at the chosen gain and volume, phone-only playback, the phone's microphone on the computer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJobTest {
    private AppDriver app;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        app.welcome("Cancel");
    }

    @After public void stop() {
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    private boolean within(double seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) app.waitSeconds(0.1);
        return done.getAsBoolean();
    }

    @Test public void j19SpeakerGainVolumePhoneOnlyPlaybackAndMicrophone() throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(StandIns.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText("测试电脑 · ", 5));
        app.tap("连接");
        assertTrue(app.awaitPicture());
        app.tap("打开副屏助手菜单");
        app.tap("音视频");
        assertTrue(app.waitForText("声音与麦克风均已关闭", 20));
        app.tap("手机喇叭");
        assertTrue(app.waitForText("✓ 已开启", 5));
        // The computer's tone peaks at 8000; the default gain is 6 dB (x1.995), the strongest 12 dB.
        assertTrue(within(5, () -> PhoneAudio.speakerPeak > 15_500 && PhoneAudio.speakerPeak < 16_500));
        app.tap("强增强");
        assertTrue(within(3, () -> PhoneAudio.speakerPeak > 31_000));
        app.slide("手机播放音量", 50);
        assertTrue(app.waitForText("播放音量 50%", 2));
        assertTrue(within(3, () -> PhoneAudio.speakerVolume == 0.5f));
        app.tap("仅手机播放");
        assertTrue(app.waitForText("✓ 电脑已静音", 5));
        app.tap("手机麦克风");
        String heard = StandIns.computer.awaitLine(" frames (", 10_000);
        assertNotNull(heard);
        assertTrue(heard, heard.endsWith("peak " + PhoneAudio.MICROPHONE_LEVEL));
    }
}
