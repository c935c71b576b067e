/*
 * Reads the IM socket in chunks of up to 1024 bytes and rebuilds whole packets across chunk
 * borders with two states: first collect the head, then collect a body into a buffer sized from
 * the head. Call init before run on each connection, because init takes the service's current
 * socket and opens its stream. Each finished data packet goes to CoreService.onMessage on this
 * thread. A read or parse failure ends the loop and is reported through CoreService.onError,
 * unless the service has already moved to another socket.
 */
package com.priberel.teacher.push;

import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.util.Utility;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * 从IM服务器的TCP数据流中解析数据包的读取线程对象。
 * 包头4字节：第0字节为包类型（1-数据，2-心跳，3-踢状态），第1~3字节为包体长度（大端）；
 * 数据包的包体为UTF-8的JSON文本，交给CoreService.onMessage处理。
 */
public class PushReader implements Runnable {
    private static int STATUS_READ_HEAD = 1; // 读取包头
    private static int STATUS_READ_BODY = 2; // 读取包体
    private static int STATUS_READ_CLOSED = 3; // 已关闭

    /**
     * Set from outside; on failure, run reports code 202 when it is true and 203 when it is false.
     */
    public boolean isReConnect = false; // 读取出错时是否按掉线重连处理

    private CoreService service;
    private Socket socket; // 本读取对象所读的连接
    private DataInputStream dis = null;
    private byte[] headBuffer = new byte[IMPackage.PKG_HEAD_BYTES];
    private int headOffset = 0; // 包头已读字节数
    private int packageOffset = 0; // 包已复制字节数
    private int packageSize = 0; // 通过包头读到的包大小（含包头）
    private byte[] packageBuffer = null; // 读到的包缓存
    private int status = STATUS_READ_HEAD; // 当前的读取状态

    public PushReader(CoreService service) {
        this.service = service;
    }

    /**
     * Clears any half-read packet left from the last connection and binds to the socket the
     * service holds now; if that fails, dis stays null and run returns at once.
     */
    public void init() {
        reset();
        try {
            dis = null;
            socket = service.getSocket();
            dis = new DataInputStream(socket.getInputStream());
        } catch (Exception e) {
            service.onError(201, "获得网络连接的输入流时发生意外错误：" + e.getMessage());
        }
    }

    /**
     * 开启数据读取流程，直到网络连接断开为止
     */
    @Override
    public void run() {
        if (dis == null) return;
        byte[] rbuffer = new byte[1024];
        while (socket != null && socket.isConnected() && !Thread.currentThread().isInterrupted()) {
            try {
                int rl = dis.read(rbuffer, 0, rbuffer.length);
                if (rl == -1)
                    throw new Exception("读取到的数据长度有误，为-1。");
                // Only the rl bytes really read are passed on, so parse never sees stale bytes
                // from an earlier, longer read.
                parse(Arrays.copyOfRange(rbuffer, 0, rl));
            } catch (Exception e) {
                status = STATUS_READ_CLOSED;
                // 连接已被服务主动关闭或替换（退出、重新登录）时，不再报告错误
                if (socket != service.getSocket()) {
                    Utility.DebugMsg("IM连接已关闭，读取线程结束");
                } else if (isReConnect) {
                    service.onError(202, "读取数据时发生意外错误：" + e.getMessage());
                } else {
                    service.onError(203, "解析数据包时发生意外错误：" + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Each helper returns the new offset, and the loop stops when the chunk is used up; a packet
     * cut mid-head or mid-body carries its partial state into the next call. Example with a 4-byte
     * head: a 10-byte chunk holding the last 3 body bytes of one packet runs readBody (3),
     * readHead (4), readBody (3 of the next body).
     */
    private void parse(byte[] bytes) throws Exception {
        int offset = 0;
        // 一次读取可能包含上一个包的尾部和下一个包的开头
        while (offset < bytes.length) {
            if (status == STATUS_READ_HEAD) {
                offset = readHead(bytes, offset);
            }
            if (status == STATUS_READ_BODY) {
                offset = readBody(bytes, offset);
            }
        }
    }

    private int readHead(byte[] bytes, int offset) throws Exception {
        // Takes what the head still lacks or what is left in the chunk, whichever is less: with 1
        // head byte held and 2 bytes left, rlen = min(3, 2) = 2, and the head waits for the next
        // chunk.
        int rlen = Math.min(IMPackage.PKG_HEAD_BYTES - headOffset, bytes.length - offset);
        System.arraycopy(bytes, offset, headBuffer, headOffset, rlen);
        headOffset += rlen;
        if (headOffset == IMPackage.PKG_HEAD_BYTES) {
            // 判断包类型是否正确
            if (!checkPackageType(headBuffer[0])) {
                throw new Exception("无效的数据包类型：" + headBuffer[0]);
            }
            // Bytes 1 to 3 form a 24-bit big-endian length, and the 0xFF masks stop sign
            // extension. Example: 0x00 0x01 0x02 gives 258; the largest length is 16,777,215.
            int bodyLen = ((headBuffer[1] & 0xFF) << 16) | ((headBuffer[2] & 0xFF) << 8) | (headBuffer[3] & 0xFF);
            // 包缓存保留包头，IMPackage.decode需要包头加包体
            packageSize = bodyLen + IMPackage.PKG_HEAD_BYTES;
            packageBuffer = new byte[packageSize];
            System.arraycopy(headBuffer, 0, packageBuffer, 0, IMPackage.PKG_HEAD_BYTES);
            packageOffset = IMPackage.PKG_HEAD_BYTES;
            status = STATUS_READ_BODY;
        }
        return offset + rlen;
    }

    private int readBody(byte[] bytes, int offset) throws Exception {
        // For a zero-length body, rlen is 0 and the packet completes in the same pass as its head,
        // because parse calls readBody right after readHead.
        int rlen = Math.min(packageSize - packageOffset, bytes.length - offset);
        System.arraycopy(bytes, offset, packageBuffer, packageOffset, rlen);
        packageOffset += rlen;
        if (packageOffset == packageSize) {
            IMPackage.Package pkg = IMPackage.decode(packageBuffer);
            // 重置读取状态，准备读取下一个包
            reset();
            // Kick packets pass checkPackageType but get no handling here.
            if (pkg.getType() == IMPackage.TYPE_DATA) {
                // onMessage runs on this reader thread, so a slow handler delays the next read.
                service.onMessage(new String(pkg.getBody(), "utf8"));
                // 在线后开启心跳计时器（已开启时不重复开启）
                if (service.getStatus() == CoreService.STATUS_ONLINE)
                    service.alarmHeartBeat();
            } else if (pkg.getType() == IMPackage.TYPE_HEARTBEAT) {
                Utility.DebugMsg("收到服务器心跳消息");
            }
        }
        return offset + rlen;
    }

    /**
     * 重置所有数据状态，准备读取下一个数据包
     */
    private void reset() {
        headOffset = 0;
        packageOffset = 0;
        packageSize = 0;
        packageBuffer = null;
        status = STATUS_READ_HEAD;
    }

    /**
     * Any other type byte makes readHead throw, which ends run.
     */
    private boolean checkPackageType(byte typeCode) {
        return typeCode == IMPackage.TYPE_DATA
                || typeCode == IMPackage.TYPE_HEARTBEAT
                || typeCode == IMPackage.TYPE_KICK;
    }
}
