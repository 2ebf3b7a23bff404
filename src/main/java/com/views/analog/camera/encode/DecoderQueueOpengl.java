/*
 * Buffers decoded YUV frames from a producer and shows them one at a time on a single worker
 * thread, pacing display by the gap between the frames' timestamps, which may wrap, and handing
 * each frame to a GLFrameRenderer. addData only enqueues while a worker thread exists, so Start
 * must come first; Stop, under the queue lock, drops the thread reference, the conversion buffers
 * and every queued frame. When the real-player screen asks for a snapshot, the worker converts the
 * current frame to RGB565 through the SDK and passes back a Bitmap. recordFile opens a raw .h264
 * file, and h264ToMp4 converts it with the SDK's ffmpeg call and then closes the file handle.
 */
package com.views.analog.camera.encode;

import P2P.SDK;

import android.graphics.Bitmap;
import android.util.Log;

import com.utils.BitmapUtils;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;
import com.views.Fun_RecordPlay;
import com.views.opengl.Fun_RealPlayerOpenGL;
import com.views.opengl.yuv.GLFrameRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class DecoderQueueOpengl implements Runnable {

    /**
     * One decoded frame; run reads outParam[0] and outParam[1] as width and height and passes
     * outParam[2] and outParam[3] through to SDK.YuvToRgb, while timeStampe is compared against
     * elapsed milliseconds when pacing.
     */
    public class QueueBean {
        public ByteBuffer yData;
        public ByteBuffer uData;
        public ByteBuffer vData;
        public int[] outParam;
        public int timeStampe;

        QueueBean() {

        }

        QueueBean(ByteBuffer yData, ByteBuffer uData, ByteBuffer vData, int[] outParam, int timeStampe) {
            this.yData = yData;
            this.uData = uData;
            this.vData = vData;
            this.outParam = outParam;
            this.timeStampe = timeStampe;
        }

        QueueBean(ByteBuffer yData, ByteBuffer uData, ByteBuffer vData) {
            this.yData = yData;
            this.uData = uData;
            this.vData = vData;
        }

        public ByteBuffer getyData() {
            return yData;
        }

        public void setyData(ByteBuffer yData) {
            this.yData = yData;
        }

        public ByteBuffer getuData() {
            return uData;
        }

        public void setuData(ByteBuffer uData) {
            this.uData = uData;
        }

        public ByteBuffer getvData() {
            return vData;
        }

        public void setvData(ByteBuffer vData) {
            this.vData = vData;
        }

        public int[] getOutParam() {
            return outParam;
        }

        public void setOutParam(int[] outParam) {
            this.outParam = outParam;
        }

        public int getTimeStamp() {
            return timeStampe;
        }
    }

    public int i_flag = 0;
    /**
     * Timestamp of the last frame shown; 0 means there is no previous frame, so the first frame is
     * shown without any pacing delay.
     */
    private int i_lstStamp = 0;
    /**
     * Wall-clock milliseconds at which the last frame was passed to the renderer, used to subtract
     * time already spent from the next delay.
     */
    private long l_lstshowTime = 0;

    /**
     * Snapshot conversion buffers, sized for m_rgb_width by m_rgb_height at 3 bytes per pixel
     * (RGB24) and 2 bytes per pixel (RGB565).
     */
    private byte[] toRgb24 = null;
    private byte[] toRgb565 = null;
    private int m_rgb_width = 0;
    private int m_rgb_height = 0;

    private Queue<QueueBean> queue = new LinkedList<QueueBean>();
    /**
     * Hand-kept count of queued frames, updated under the queue lock, which the worker uses to
     * choose between normal and fast playback.
     */
    private int pool_size = 0;
    private int dispAdjust = 1; // 1 正常，2快进
    /**
     * Current worker thread; addData drops frames while it is null, and run exits when it no
     * longer matches the running thread.
     */
    Thread _thread = null;

    public boolean _isRecording = false;
    private String fileName = "";
    private long time;
    public RandomAccessFile raf = null;
    public Boolean _startSnap = false;
    private GLFrameRenderer renderer;
    public boolean runFlag = true;
    FileOutputStream outsStream;

    public DecoderQueueOpengl(final GLFrameRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The plane buffers are queued by reference, so the caller must not reuse them until the
     * worker has shown the frame.
     */
    public void addData(ByteBuffer yData, ByteBuffer uData, ByteBuffer vData, int[] outParam, int timeStamp) {
        synchronized (queue) {
            if (_thread != null) {
                queue.offer(new QueueBean(yData, uData, vData, outParam, timeStamp));
                pool_size++;
            }
        }

    }

    public int getQueueSize() {
        synchronized (queue) {
            return pool_size;
        }
    }

    // 单线程处理，节约资源
    public void Start() {

        // Starting a thread that has already started throws IllegalThreadStateException, which is
        // caught here and only printed, so a second Start with no Stop in between does nothing.
        try {
            synchronized (queue) {
                runFlag = true;
                if (null == _thread) {
                    _thread = new Thread(this);
                }
                _thread.start();
            }
        } catch (Exception ioe) {
            System.out.println("打开失败!");
        }

    }

    // 停止
    public void Stop() {
        // The worker is not joined; it ends at its next loop check, so a frame it has already
        // taken from the queue may still be shown after Stop returns.
        try {
            synchronized (queue) {
                runFlag = false;
                _thread = null;
                i_flag = 0;

                toRgb24 = null;
                toRgb565 = null;
                // so the next snapshot makes them again
                m_rgb_width = m_rgb_height = 0;
                clearQueue();

                System.out.println("test22  清空队列结束.....");
            }
        } catch (Exception ex) {
            System.out.println("test22 111111  queue  error  " + ex.getMessage());
        }

    }

    /**
     * Takes no lock of its own; Stop calls it while holding the queue lock, and ByteBuffer.clear
     * only resets position and limit before the references are dropped.
     */
    public void clearQueue() {
        try {
            while (queue.size() > 0) {
                QueueBean qBean = queue.poll();
                if (null != qBean) {
                    qBean.yData.clear();
                    qBean.uData.clear();
                    qBean.vData.clear();
                    qBean.yData = null;
                    qBean.uData = null;
                    qBean.vData = null;
                }
            }
            pool_size = 0;
        } catch (Exception ex) {
            System.out.println("test22 22222 queue  error  " + ex.getMessage());
        }
    }

    /**
     * Any existing .h264 file at this path is deleted first, so each recording starts from an
     * empty file opened read-write.
     */
    public void recordFile(String filePath) {
        try {
            fileName = filePath;
            File file = new File(filePath + ".h264");
            if (file.exists()) {
                file.delete();
            }
            raf = new RandomAccessFile(file, "rw");
            _isRecording = true;
            Thread.sleep(100);
        } catch (Exception e) {
            Log.v("System.out", e.toString());
        }
    }

    /**
     * The raw .h264 file is deleted only when the SDK reports 0; the file handle is closed in
     * either case once conversion has been attempted.
     */
    public void h264ToMp4() {
        try {
            if (fileName != null && !fileName.equals("")) {
                int mm = SDK.Ffmpegh264ToMp4(fileName + ".h264", "", fileName + ".mp4", 0);
                if (mm == 0) {
                    File file = new File(fileName + ".h264");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            if (raf != null) {
                raf.close();
                raf = null;
            }
        } catch (Exception e) {
            LogUtil.e("DecoderQueue", ExceptionsOperator.getExceptionInfo(e));
        }
    }

    public void run() {
        while (runFlag) {
            // a Stop, even one followed by a new Start, ends this thread
            if (Thread.currentThread() != _thread) {
                break;
            }
            try {
                // The size is checked before the lock is taken, so the poll below runs under the
                // lock and a null result is handled further down.
                if (queue != null && getQueueSize() > 0) {
                    QueueBean qBean;
                    synchronized (queue) {
                        qBean = queue.poll();
                        pool_size--;
                    }
                    if (qBean != null) {
                        // The snapshot path runs only while the real-player screen has set
                        // _snapImg; the decoded frame is still rendered afterwards.
                        if (Fun_RealPlayerOpenGL.instance != null && Fun_RealPlayerOpenGL.instance._snapImg) {
                            // The buffers are reallocated only when the frame size changes; for
                            // example, 640x480 gives 614400 bytes for RGB565 and 921600 bytes for
                            // RGB24.
                            if (m_rgb_width != qBean.getOutParam()[0] || m_rgb_height != qBean.getOutParam()[1]) {
                                if (toRgb24 != null) {
                                    toRgb24 = null;
                                }

                                if (toRgb565 != null) {
                                    toRgb565 = null;
                                }
                                m_rgb_width = qBean.getOutParam()[0];
                                m_rgb_height = qBean.getOutParam()[1];
                                toRgb565 = new byte[m_rgb_width * m_rgb_height * 2];
                                toRgb24 = new byte[m_rgb_width * m_rgb_height * 3];
                            }
                            SDK.YuvToRgb(SDK._sessionIdContext, qBean.getyData().array(), qBean.getuData().array(),
                                    qBean.getvData().array(), qBean.getOutParam()[0], qBean.getOutParam()[1],
                                    qBean.getOutParam()[2], qBean.getOutParam()[3], toRgb24, toRgb565);
                            Bitmap tmp = BitmapUtils.getRGB565toBitmap(toRgb565, qBean.getOutParam()[0],
                                    qBean.getOutParam()[1]);
                            Fun_RealPlayerOpenGL.instance.screenshot(tmp);
                        }

                        if (0 != i_lstStamp) {
                            long l_cur = System.currentTimeMillis();
                            long l_show = l_cur - l_lstshowTime;

                            int stamp_delta = 0; // 时间差
                            // A smaller timestamp is treated as a wrap past 0xffff: last 65000 and
                            // current 200 give 65535 - 65000 + 200 = 735.
                            if (qBean.getTimeStamp() < i_lstStamp) {
                                stamp_delta = 0xffff - i_lstStamp + qBean.getTimeStamp();
                            } else {
                                stamp_delta = qBean.getTimeStamp() - i_lstStamp;
                            }
                            // A gap over 1000 is treated as a break in the stream, so the frame is
                            // shown without waiting.
                            if (stamp_delta > 1000) {
                                stamp_delta = 0;
                            }
                            // 判断当前堆积情况，决定播放快慢
                            if (pool_size > 10) {
                                // Above 10 queued frames playback switches to double speed and
                                // below 6 it returns to normal; from 6 to 10 the previous mode is
                                // kept, so the mode does not flip on every frame.
                                dispAdjust = 2;
                            } else if (pool_size < 6) {
                                dispAdjust = 1;
                            }
                            // Normal speed is forced while the real-player screen is in the back
                            // or message-play state, or while the record-play screen is open.
                            if (Fun_RealPlayerOpenGL.instance != null
                                    && (Fun_RealPlayerOpenGL.instance._isBack || Fun_RealPlayerOpenGL.instance.isMsgPlay)) {
                                dispAdjust = 1;
                            } else if (Fun_RecordPlay.instance != null && !Fun_RecordPlay.instance.isClose) {
                                dispAdjust = 1;
                            }
                            if (dispAdjust == 2) {
                                // At double speed each gap is halved, so a 40 ms gap becomes 20
                                // ms.
                                stamp_delta = stamp_delta / 2;
                            }
                            // Only the rest of the gap is slept: with a 40 ms gap and 15 ms
                            // already passed, the thread sleeps 25 ms, and it does not sleep if
                            // more time has passed.
                            if (stamp_delta > l_show) {
                                Thread.sleep(stamp_delta - l_show);
                            }
                        }

                        // Both values are recorded even for the first frame, so pacing starts from
                        // the second frame onward.
                        i_lstStamp = qBean.getTimeStamp();
                        l_lstshowTime = System.currentTimeMillis();

                        if (null != qBean.getyData() && null != qBean.getuData() && null != qBean.getvData()) {
                            // app显示
                            renderer.updateFrame(qBean.getyData(), qBean.getuData(), qBean.getvData(),
                                    qBean.getOutParam()[0], qBean.getOutParam()[1]);
                        }
                    } else {
                        setTime(10);
                    }
                }

            } catch (Exception e) {
                // Any exception in an iteration is logged and the loop goes on with the next
                // frame.
                LogUtil.e("RecoderQueue", ExceptionsOperator.getExceptionInfo(e));
            }
        }
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
