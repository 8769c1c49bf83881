/*
 * Stand-in part: the screen encoder of the computer program that this app is the display of (see
 * ComputerStandIn). It draws a moving test picture and encodes it with jcodec's H.264 encoder into
 * Annex-B access units; a keyframe carries SPS, PPS and an IDR slice in one unit.
 */
package computer;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public final class TestPictureEncoder {
    /** A keyframe comes by itself every GOP frames (10 s at 10 fps). */
    static final int GOP = 100;
    public final int width;
    public final int height;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final Picture picture;
    private int frame;

    public TestPictureEncoder(int width, int height) {
        this.width = width;
        this.height = height;
        picture = Picture.create(width, height, ColorSpace.YUV420J);
        encoder.setKeyInterval(GOP);
    }

    /**
     * The next access unit of the moving picture. The first one is always a keyframe; keyframe
     * forces another.
     */
    public synchronized byte[] next(boolean keyframe) {
        draw(frame++);
        // jcodec starts an IDR (with SPS and PPS) when its frame count reaches the key interval, so
        // an interval of 1 for one frame forces it.
        if (keyframe) encoder.setKeyInterval(1);
        ByteBuffer out = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
        if (keyframe) encoder.setKeyInterval(GOP);
        byte[] unit = new byte[out.remaining()];
        out.get(unit);
        return unit;
    }

    private void draw(int n) {
        // jcodec keeps samples as signed bytes: the stored value is the sample minus 128.
        byte[] luma = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        int box = height / 4, boxX = (n * 8) % (width - box), boxY = (height - box) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inBox = x >= boxX && x < boxX + box && y >= boxY && y < boxY + box;
                luma[y * width + x] = (byte) ((inBox ? 235 : 40 + ((x + y + n * 4) & 127)) - 128);
            }
        }
        int chromaWidth = width / 2;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                u[y * chromaWidth + x] = (byte) ((x * 255 / chromaWidth) - 128);
                v[y * chromaWidth + x] = (byte) ((y * 255 / (height / 2)) - 128);
            }
        }
    }
}
