package com.calvanex.display;

import static org.junit.Assert.assertNotNull;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import computer.ComputerStandIn;
import keystore.AndroidKeyStoreStandIn;

/**
 * J10: a computer paired by its code and chosen in the list connects on TCP 9000, passes the LAN
 * handshake, says hello, and its first H.264 keyframe reaches the phone's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerScreenTest {
    @Test
    public void pairedComputerConnectsAndItsPictureReachesTheDecoder() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The phone's H.264 decoder as a device lists it (High profile, level 5.1, up to 1920x1920);
        // Robolectric's codec takes the frames without decoding them.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> { }));

        RecordingListener events = new RecordingListener();
        ReceiverServer server = new ReceiverServer(RuntimeEnvironment.getApplication(), events);
        ComputerStandIn computer = new ComputerStandIn("127.0.0.1", DualLanPeers.PORT, "Office Mac", "macos", null, null);
        computer.echo(null);
        try {
            events.await("status 准备接收.*");
            server.resumeForeground();
            server.setOutputSurface(new Surface(new SurfaceTexture(0)));
            server.importLocalPairing(computer.pairingCode());
            server.connectLocalHost(computer.hostId());
            computer.start();
            events.await("connected true");
            events.await("status 已连接「Office Mac」 · 局域网");
            assertNotNull(computer.awaitLine("authenticated receiver " + server.lanPairingReceiver() + " with the pairing token", 1_000));
            // The first encoded picture may take a while on a cold machine.
            assertNotNull(computer.awaitLine("sent keyframe", 30_000));
            events.await("videoSize " + ComputerStandIn.WIDTH + "x" + ComputerStandIn.HEIGHT);
        } finally {
            computer.stop();
            server.close();
        }
    }
}
