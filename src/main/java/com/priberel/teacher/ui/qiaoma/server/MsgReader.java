/*
 * Turns the service's socket byte stream into whole packages. A worker thread reads chunks of up
 * to 1024 bytes, and a small state machine fills a 4-byte header, then a buffer sized from that
 * header, across any number of chunks. Each finished package is decoded: data bodies go to the
 * service as UTF-8 text and heartbeats are only logged. init must run before run, because it opens
 * the stream and resets the state. Failures are reported to the service's onError with code 201,
 * 202 or 203.
 */
package com.priberel.teacher.ui.qiaoma.server;

import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.util.Utility;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 从TCP数据流中解析数据包的读数器
 * 
 */
public class MsgReader implements Runnable {
	/**
	 * The header is one type byte followed by a three-byte big-endian body length.
	 */
	private static int HEAD_SIZE = 4;

	private static int STATUS_READ_HEAD = 1;
	private static int STATUS_READ_BODY = 2;
	private static int STATUS_READ_CLOSED = 3;

	private BoxService service;
	private DataInputStream dis = null;
	private byte[] headBuffer = new byte[HEAD_SIZE];
	private int headOffset = 0;
	private int packageOffset = 0;
	private int packageSize = 0;
	private byte[] packageBuffer = null;

	/**
	 * The state and the offsets below persist between chunks, so one package may span several
	 * reads.
	 */
	private int status = STATUS_READ_HEAD;

	public MsgReader(BoxService service) {
		this.service = service;
	}
	
	public void init() {
		reset();

		try {
			if (dis != null)
				dis = null;
			dis = new DataInputStream(service.getSocket().getInputStream());
		} catch (Exception e) {
			service.onError(201, "获得网络连接的输入流时发生意外错误：" + e.getMessage());
		}
	}
	
	/**
	 * 开启数据读取流程，直到网络连接断开为止
	 */
	@Override
	public void run() {
		try {
			read();
		} catch(Exception e) {
			service.onError(202, "读取数据时发生意外错误：" + e.getMessage());
		}
	}
	
	

	private void read() throws Exception {
		byte[] rbuffer = new byte[1024];
		while(service.getSocket() != null && service.getSocket().isConnected()) {
			try {
				// Blocks until data arrives. A result of -1 means the peer closed the stream, and
				// the catch below then ends the loop.
				int rl = dis.read(rbuffer, 0, rbuffer.length);
				if(rl == -1)
					throw new Exception("读取到的数据长度有误，为-1。");
				byte[] chunk = Arrays.copyOfRange(rbuffer, 0, rl);
				rbuffer = new byte[1024];
				parse(chunk);
			} catch (Exception e) {
				status = STATUS_READ_CLOSED;
				service.onError(203, "解析数据包时发生意外错误：" + e.getMessage());
				break;
			}
		}	
	}

	private void parse(byte[] bytes) throws Exception {
		int bl = bytes.length;
		// The type byte is checked only when a chunk begins a brand-new package. A bad type drops
		// the whole chunk and, through read's catch, stops reading.
		if (status == STATUS_READ_HEAD && packageBuffer == null && headOffset == 0) {
			// 刚开始读取数据，判断包头是否正确
			if (!checkPackageType(bytes[0])) {
				// 无效的包头，丢掉这次读取的数据，并报错
				throw new Exception("无效的数据包类型："+ bytes[0]);
			}
		}

		int offset = 0;
		// Both steps can run in one pass. If the header completes exactly at the chunk end,
		// readBody still runs and copies zero bytes, which completes a package whose body length
		// is 0.
		while (offset < bl) {
			if (status == STATUS_READ_HEAD) {
				offset = readHead(bytes, offset);
			}
			if (status == STATUS_READ_BODY) {
				offset = readBody(bytes, offset);
			}
		}
	}

	private int readHead(byte[] bytes, int offset) throws Exception {
		// Takes only what the header still needs. For example, with headOffset 3 and a 10-byte
		// chunk read from offset 0, one byte is copied and end is 1.
		int rlen = Math.min(HEAD_SIZE - headOffset, bytes.length - offset);
		int end = offset + rlen;

		// 写入头字节
		copyArray(headBuffer, headOffset, bytes, offset, end);

		headOffset += rlen;
		// 头字节是否读取完毕
		if (headOffset == HEAD_SIZE) {
			int bodyLen = getBodySize(headBuffer);
			if (bodyLen < 0) {
				throw new Exception("无效的数据包长度："+ bodyLen);
			}
			// The stored package keeps the header, so IMPackage.decode receives header plus body.
			packageSize = bodyLen + HEAD_SIZE;
			packageBuffer = new byte[packageSize];
			copyArray(packageBuffer, 0, headBuffer, 0, HEAD_SIZE);

			packageOffset = HEAD_SIZE;
			status = STATUS_READ_BODY;
		}

		return end;
	}

	private int readBody(byte[] bytes, int offset) throws UnsupportedEncodingException {
		int rlen = Math.min(packageSize - packageOffset, bytes.length - offset);
		int end = offset + rlen;

		// 写入体字节
		copyArray(packageBuffer, packageOffset, bytes, offset, end);

		packageOffset += rlen;
		// 体字节是否读取完毕
		if (packageOffset == packageSize) {
			// trigger message event
			IMPackage.Package msg = IMPackage.decode(packageBuffer);
			// Any other package type is decoded and then discarded. Either way, reset below
			// readies the next header.
			if (msg.getType() == IMPackage.TYPE_DATA) {
				service.onMessage(new String(msg.getBody(), "utf8"));
			}else if (msg.getType() == IMPackage.TYPE_HEARTBEAT) {
				Utility.DebugMsg("收到服务器心跳消息");
			}

			// 重置读取状态
			reset();
		}

		return end;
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
	
	private void copyArray(byte[] dstArray, int dstStartPos, byte[] srcArray, int startPos, int endPos) {
		 for (int i = 0; i < (endPos - startPos); i++) {
			 dstArray[dstStartPos++] = srcArray[startPos + i];
		  }
	}
	
	private int getBodySize(byte[] head) {
		int len = 0;
        // Skips the type byte and shifts in bytes 1 to 3. For example, {1, 0x00, 0x01, 0x02} gives
        // 1*256 + 2 = 258.
        for (int i = 1; i < HEAD_SIZE; i++) {
            if (i > 1) len <<= 8;
            len += IMPackage.getUint8(head[i]);
        }
        return len;
	}
	
	private boolean checkPackageType(byte typeCode) {
		return typeCode == 1
				|| typeCode == 2
				|| typeCode == 3;
	}
}
