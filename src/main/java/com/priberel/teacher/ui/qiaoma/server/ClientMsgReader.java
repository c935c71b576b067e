/*
 * Reads the box's framed byte stream from a socket and turns each complete package into a callback
 * on its ClientThread. A package is a 4-byte head, whose first byte is the type and next three the
 * body length, followed by the body. run reads the socket in chunks of up to 1024 bytes and passes
 * each chunk to parse. parse is a small state machine: readHead fills headBuffer until all 4 bytes
 * are in, then readBody fills packageBuffer. So a package may span several reads, and one read may
 * hold several packages. init has to be called before run so the input stream exists.
 */
package com.priberel.teacher.ui.qiaoma.server;

import com.priberel.teacher.im.IMPackage;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Arrays;

/**
 * 持续不断接收服务器返回的数据
 * 
 */
public class ClientMsgReader implements Runnable {
	private static int STATUS_READ_BODY = 2;// 读取body(包体)
	private static int STATUS_READ_HEAD = 1;// 读取head(包头)
	private static int STATUS_READ_CLOSED = 3;// 已关闭
	private static int HEAD_SIZE = 4;// 包头长度
	
	private Socket socket;
	private DataInputStream dis = null;
	private ClientThread client;
	/**
	 * Holds a head that arrived split across reads until all 4 bytes are present.
	 */
	private byte[] headBuffer = new byte[HEAD_SIZE];
	private int headOffset = 0;// 读数据的游标,此游标的数据还未复制到临时的包缓存区(packageBuffer)
	private int packageOffset = 0;// 包复制的游标,此游标的数据已经复制到包中
	private int packageSize = 0;// 通过包头读到的包大小
	private byte[] packageBuffer = null;// 读到的包缓存
	private int status = STATUS_READ_HEAD;// 当前的读取状态

	public ClientMsgReader(Socket socket, ClientThread client) {
		this.socket = socket;
		this.client = client;
	}

	/**
	 * If getting the stream fails, the error is only printed and dis stays null, so the first read
	 * throws and the loop ends.
	 */
	public void init() {
		reset();
		try {
			if (dis != null)
				dis = null;
			dis = new DataInputStream(socket.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			read();
		} catch (Exception e) {
		}
	}

	/**
	 * 读数据
	 * 
	 * @throws Exception
	 */
	private void read() throws Exception {
		int bufferedSize = 1024;
		byte[] buff = new byte[bufferedSize];
		// isConnected stays true after close once the socket has connected. The loop therefore
		// ends through the catch, on end of stream (-1) or on a read from a closed socket.
		while (socket != null && socket.isConnected()) {
			try {
				int bytesRead = dis.read(buff, 0, buff.length);
				if (bytesRead == -1) {
					throw new Exception("读取到的数据长度有误，为-1。");
				}
				byte[] rc = Arrays.copyOfRange(buff, 0, bytesRead);
				buff = new byte[bufferedSize];// 清空buff对象,等待垃圾回收
				parse(rc);
			} catch (Exception e) {
				status = STATUS_READ_CLOSED;
				break;
			}

		}
	}

	/**
	 * 根据数据包包头类型进行初步验证，防止异常数据，然后具体分析
	 * 
	 * @param rc
	 * @throws Exception
	 */
	private void parse(byte[] rc) throws Exception {
		int size = rc.length;// 消息的总长度
		// Only when a read begins a fresh package is its first byte checked as type 1, 2 or 3; the
		// exception goes to read, which marks the reader closed.
		if (this.status == STATUS_READ_HEAD && this.packageBuffer == null
				&& this.headOffset == 0) {
			if (!checkPackageType(rc[0])) {
				throw new Exception("无效的数据包类型：" + rc[0]);
			}
		}

		int offset = 0;
		// Example: a 10-byte chunk whose head gives length 3. readHead moves 0→4, readBody moves
		// 4→7 and delivers the package, then readHead keeps the last 3 bytes while it waits for
		// one more head byte. A zero-length body is delivered as soon as its head completes.
		while (offset < size) {
			if (this.status == STATUS_READ_HEAD)
				offset = readHead(rc, offset);
			if (this.status == STATUS_READ_BODY)
				offset = readBody(rc, offset);
		}
	}

	/**
	 * 读包头
	 * 
	 * @param rc
	 * @param offset
	 * @return
	 * @throws Exception
	 */
	private int readHead(byte[] rc, int offset) throws Exception {
		int size = Math.min(HEAD_SIZE - this.headOffset, rc.length - offset);// 获取头数据的长度
		copyArray(this.headBuffer, this.headOffset, rc, offset, offset + size);
		this.headOffset += size;
		if (this.headOffset == HEAD_SIZE) {
			// A 24-bit length allows up to 16,777,215 body bytes, allocated as one array.
			int bodySize = getBodySize(headBuffer);
			if (bodySize < 0)
				throw new Exception("无效的数据包长度：" + bodySize);
			this.packageSize = bodySize + HEAD_SIZE;
			this.packageBuffer = new byte[this.packageSize];
			// 复制头数据
			copyArray(this.packageBuffer, 0, this.headBuffer, 0, HEAD_SIZE);
			this.packageOffset = HEAD_SIZE;

			this.status = STATUS_READ_BODY;// 切换读数据包的状态
		}
		return offset + size;
	}

	/**
	 * 读数据包
	 * 
	 * @param rc
	 * @param offset
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private int readBody(byte[] rc, int offset)
			throws UnsupportedEncodingException {
		int size = Math.min(packageSize - this.packageOffset, rc.length
				- offset);
		copyArray(this.packageBuffer, this.packageOffset, rc, offset, offset
				+ size);
		this.packageOffset += size;
		if (this.packageOffset == this.packageSize) {
			// Only TYPE_DATA packages reach the client, decoded as UTF-8; other types are dropped.
			// ClientThread.onMsg closes the socket, so the next read ends the loop.
			IMPackage.Package pk = IMPackage.decode(this.packageBuffer);
			if (pk.getType() == IMPackage.TYPE_DATA) {
				client.onMsg(new String(pk.getBody(), "utf8"));
			}
			reset();
		}

		return offset + size;
	}

	/**
	 * 重置读取数据，状态恢复为读取包头
	 */
	private void reset() {
		this.headOffset = 0;
		this.packageOffset = 0;
		this.packageSize = 0;
		this.packageBuffer = null;
		this.status = STATUS_READ_HEAD;
	}

	/**
	 * copy数组,从sourceStart开始到sourceEnd结束,copy目标数组targetStart开始到sourceEnd-
	 * sourceStart结束
	 * 
	 * @param target
	 * @param targetStart
	 * @param source
	 * @param sourceStart
	 * @param sourceEnd
	 */
	private void copyArray(byte[] target, int targetStart, byte[] source,
			int sourceStart, int sourceEnd) {
		// The loop copies sourceEnd - sourceStart bytes, the same as System.arraycopy(source,
		// sourceStart, target, targetStart, len).
		int len = sourceEnd - sourceStart;
		int j = sourceStart;
		for (int i = 0; i < len; i++) {
			target[targetStart] = source[j];
			targetStart++;
			j++;
		}
	}

	/**
	 * 由包头获取包体数据的长度
	 * 
	 * @param head
	 * @return
	 */
	private int getBodySize(byte[] head) {
		// The length is read big-endian from head[1..3], one byte at a time through
		// IMPackage.getUint8. Bytes 0x00 0x01 0x02 give (0<<8 + 1)<<8 + 2 = 258.
		int ret = 0;
		for (int i = 1; i < HEAD_SIZE; i++) {
			if (i > 1)
				ret = ret << 8;
			ret = ret + IMPackage.getUint8(head[i]);
		}
		return ret;
	}

	private boolean checkPackageType(byte type) {
		return type == 1
				|| type == 2
				|| type == 3;
	}
}
