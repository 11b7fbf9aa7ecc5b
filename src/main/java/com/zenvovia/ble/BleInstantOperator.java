/*
 * Sends two commands over a BleLink, matches the device's replies to them, and decodes unsolicited
 * real-time data packets. isRiding and startTransfer or stopTransfer each hold one pending
 * callback and schedule a 5-second timeout on mHandler. handlePacket must receive every incoming
 * packet: a 71 81 reply with byte 2 equal to 0x80 cancels the matching timeout, posts the result
 * and clears the slot, while a 73 81 packet goes straight to the listener.
 */
package com.zenvovia.ble;

import android.os.Handler;

import org.apache.log4j.Logger;

public class BleInstantOperator {

    public interface IInstantDataListener {
        void instantDataReceviced(long timestamp, float speed, int avgSpeed, int maxSpeed, int totalMileage,
                                  int cadence, int heartRate, int battery);
    }

    public interface IRidingStateCallback {
        void callback(boolean isRiding);

        void requestFail();
    }

    public interface ITransferOpenCloseCallback {
        void success();

        void fail();
    }

    private Logger log = Logger.getLogger(BleInstantOperator.class);
    private BleLink mLink;
    private Handler mHandler;

    private IInstantDataListener mListener;

    /**
     * new Handler() binds to the constructing thread's Looper, so every posted result and timeout
     * runs on that thread.
     */
    public BleInstantOperator(BleLink link, IInstantDataListener listener) {
        mLink = link;
        mHandler = new Handler();
        mListener = listener;
    }

    /**
     * Returns true when consumed, false for anything else, including 71 81 replies with byte 2 not
     * 0x80 or a command other than 0x05 or 0x06. Replies need 5 bytes and data packets 17, or
     * indexing throws.
     */
    public boolean handlePacket(final byte[] packet) {
        if (packet[1] == (byte) 0x81 && packet[0] == 0x71) {
            if (packet[2] == (byte) 0x80) {
                //成功标识
                byte stateFlag = packet[3];
                //请求
                byte command = packet[4];
                if (command == 0x06) {
                    boolean success;
                    if (stateFlag == 0x01) {
                        success = true;
                    } else {
                        success = false;
                    }
                    if (success) {
                        log.info("实时数据开关成功");
                    } else {
                        log.error("实时数据开关失败");
                    }
                    //取消超时
                    mHandler.removeCallbacks(mOpenCloseTransferFailCallback);
                    if (openCloseCallback != null) {
                        final ITransferOpenCloseCallback callback = this.openCloseCallback;
                        final boolean succeeded = success;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (succeeded) {
                                    callback.success();
                                } else {
                                    callback.fail();
                                }
                            }
                        });

                    }
                    // Clearing the slot frees it for the next startTransfer or stopTransfer, even
                    // when this reply arrived with no request pending.
                    openCloseCallback = null;
                    return true;
                } else if (command == 0x05) {
                    //判断是否在骑行
                    if (stateFlag == 0x01) {
                        //success
                        int len = packet.length;
                        // Byte 5 carries the riding flag; a short reply is consumed without
                        // resolving the request, so the callback is answered only when the timeout
                        // fires.
                        if (len < 6) {
                            log.error("接受到错误的05指令响应,长度不够:" + Utils.toHexString(packet));
                            return true;
                        }
                        //取消请求
                        mHandler.removeCallbacks(mRidingStateFailCallback);
                        if (ridingStateCallback != null) {
                            final IRidingStateCallback callback = this.ridingStateCallback;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Bit 0 of byte 5 is the flag: 0x03 gives true, 0x02 false.
                                    byte flag = packet[5];
                                    boolean isRiding = (flag & 0x01) == 0x01;
                                    callback.callback(isRiding);
                                }
                            });
                        }
                        ridingStateCallback = null;
                    } else {
                        //fail 骑行请求返回
                        mRidingStateFailCallback.run();
                    }
                    return true;
                }
            }
        } else if (packet[1] == (byte) 0x81 && packet[0] == 0x73) {
            // Layout: unsigned 32-bit timestamp at byte 2; unsigned 16-bit speed, average, maximum
            // and mileage at bytes 6, 8, 10, 12; one unsigned byte each for cadence, heart rate,
            // battery.
            long timestamp = Utils.unsignedIntToLong(packet, 2);
            int speed = Utils.unsignedShortToInt(packet, 6);
            int avgSpeed = Utils.unsignedShortToInt(packet, 8);
            int maxSpeed = Utils.unsignedShortToInt(packet, 10);
            int mileage = Utils.unsignedShortToInt(packet, 12);
            int cadence = packet[14] & 0xff;
            int heartRate = packet[15] & 0xff;
            int battery = packet[16] & 0xff;
            // Only speed is scaled, from tenths (raw 253 becomes 25.3f). The listener is called
            // synchronously on the caller's thread, unlike the request callbacks, which are
            // posted.
            mListener.instantDataReceviced(timestamp, speed / 10.0f, avgSpeed, maxSpeed, mileage, cadence, heartRate,
                    battery);
            return true;
        }
        return false;
    }

    private IRidingStateCallback ridingStateCallback;

    //请求超时处理
    private Runnable mRidingStateFailCallback = new Runnable() {

        @Override
        public void run() {
            // handlePacket also calls this directly for a 0x05 reply with a failure flag, so it
            // first cancels its own delayed post.
            mHandler.removeCallbacks(mRidingStateFailCallback);
            if (ridingStateCallback != null) {
                final IRidingStateCallback callback = ridingStateCallback;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.requestFail();
                    }
                });

            }
            ridingStateCallback = null;
        }
    };

    /**
     * A second call while one is pending is dropped with only a log line, so its callback is never
     * invoked.
     */
    public void isRiding(IRidingStateCallback callback) {
        if (ridingStateCallback != null) {
            // 正在请求
            log.error("已经有isRiding请求在执行了");
            return;
        }
        ridingStateCallback = callback;
        // 71 81 05
        byte[] body = new byte[3];
        // 短指令类型
        body[0] = 0x71;
        body[1] = (byte) 0x81;
        // 命令类型
        body[2] = 0x05;
        mLink.write(body, null);
        // If no 0x05 reply arrives within 5000 ms, requestFail is posted and the slot cleared.
        mHandler.postDelayed(mRidingStateFailCallback, 5000);
    }

    /**
     * Start and stop share this one slot, so a stopTransfer issued while a startTransfer is
     * pending is rejected.
     */
    private ITransferOpenCloseCallback openCloseCallback;
    //请求超时处理
    private Runnable mOpenCloseTransferFailCallback = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(mOpenCloseTransferFailCallback);
            if (openCloseCallback != null) {
                final ITransferOpenCloseCallback callback = openCloseCallback;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.fail();
                    }
                });

            }
            openCloseCallback = null;
        }
    };

    public void startTransfer(ITransferOpenCloseCallback callback) {
        if (openCloseCallback != null) {
            log.error("当前已经有命令在执行了,请稍后重试");
            // Unlike isRiding, a rejected call gets fail() at once, on the calling thread rather
            // than posted.
            if (callback != null) {
                callback.fail();
            }
            return;
        }
        // A null callback leaves the slot free, so another start or stop can be sent before this
        // reply or timeout.
        openCloseCallback = callback;
        // 71 81 06 00
        byte[] body = new byte[4];
        // 短指令类型
        body[0] = 0x71;
        body[1] = (byte) 0x81;
        // 命令类型
        body[2] = 0x06;
        // 开启传输
        body[3] = 0x00;
        mLink.write(body, null);
        mHandler.postDelayed(mOpenCloseTransferFailCallback, 5000);
    }

    public void stopTransfer(ITransferOpenCloseCallback callback) {
        if (openCloseCallback != null) {
            log.error("当前已经有命令在执行了,请稍后重试");
            if (callback != null) {
                callback.fail();
            }
            return;
        }
        openCloseCallback = callback;
        // 71 81 06 01
        byte[] body = new byte[4];
        // 短指令类型
        body[0] = 0x71;
        body[1] = (byte) 0x81;
        // 命令类型
        body[2] = 0x06;
        // 关闭传输
        body[3] = 0x01;
        mLink.write(body, null);
        mHandler.postDelayed(mOpenCloseTransferFailCallback, 5000);
    }

}
