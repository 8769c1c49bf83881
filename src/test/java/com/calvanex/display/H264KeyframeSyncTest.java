package com.calvanex.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import computer.TestPictureEncoder;

/**
 * J10 rule: video starts at a frame holding SPS, PPS and an IDR slice; a frame without them waits
 * for such a keyframe, also after a resync.
 */
@RunWith(RobolectricTestRunner.class)
public class H264KeyframeSyncTest {
    @Test
    public void framesWaitForSpsPpsAndIdr() {
        TestPictureEncoder computer = new TestPictureEncoder(320, 240);
        byte[] first = computer.next(false), second = computer.next(false);
        H264FrameQueue queue = new H264FrameQueue();
        queue.start(1);
        assertEquals(H264FrameQueue.Result.NEED_SYNC, queue.offer(second, 1));
        assertEquals(H264FrameQueue.Result.RESYNCED, queue.offer(first, 1));
        assertEquals(H264FrameQueue.Result.ACCEPTED, queue.offer(second, 1));

        queue.requireSync(1);
        assertEquals(H264FrameQueue.Result.NEED_SYNC, queue.offer(computer.next(false), 1));
        assertEquals(H264FrameQueue.Result.RESYNCED, queue.offer(computer.next(true), 1));
    }
}
