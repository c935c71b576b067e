/*
 * Frames IM messages as a 4-byte header plus a body, and parses them back. encode writes the type
 * into byte 0 and the body length into bytes 1 to 3, high byte first, then appends the body.
 * decode reads that layout and wraps the type and body in a Package.
 */
package com.priberel.teacher.im;

import java.util.Arrays;

/**
 * 包处理
 * 
 * 
 */
public class IMPackage {

	// 标识
	
	public static final int TYPE_DATA = 1; // 数据包
	
	public static final int TYPE_HEARTBEAT = 2; // 心跳包
	
	public static final int TYPE_KICK = 3; // 踢状态
	
	public static final int PKG_HEAD_BYTES = 4; // 总数据包头部数据字节

	/**
	 * 打包
	 * 
	 * @param int type
	 * @param byte[] content
	 * @return byte[]
	 */
	public static byte[] encode(int type, byte[] content) {
		// A null body is encoded as a header-only frame with length zero.
		int lenContent = (null == content) ? 0 : content.length;
		
		// 分配缓冲区
		byte[] pkgBuf = new byte[lenContent + PKG_HEAD_BYTES];

		pkgBuf[0] = (byte) type;
		
		// Only the low 24 bits of the length are kept; a 300-byte body (0x12C) gives 0x00, 0x01,
		// 0x2C.
		pkgBuf[1]= (byte)(lenContent >> 16);
		
		pkgBuf[2]= (byte)(lenContent >> 8);
		
		pkgBuf[3]= (byte)lenContent;
		
		// 复制数据
		if (null !=content) {
			for (int i = 0; i < content.length; i++) {
				pkgBuf[i + PKG_HEAD_BYTES] = content[i];
			}
		}
		return pkgBuf;
	}

	/**
	 * 解包
	 * 
	 * @param byte[]
	 * @return Package
	 */
	public static Package decode(byte[] buf) {
		Package ret = null;

		// 复制数据
		byte[] curBuf = Arrays.copyOf(buf, buf.length);

		// 包类型
		int type = curBuf[0];

		// 数据长度
		int len = (((curBuf[1] & 0xFF) << 16) | ((curBuf[2] & 0xFF) << 8) | (curBuf[3] & 0xFF));

		// Each length byte was masked with 0xFF, so 0x00 0x01 0x2C reads back as 300; buf must
		// hold at least four plus that many bytes.
		byte[] bodyBuf = (len > 0) ? new byte[len] : new byte[0];

		// 复制数据
		for (int i = 0; i < bodyBuf.length; i++) {
			bodyBuf[i] = curBuf[i + PKG_HEAD_BYTES];
		}

		ret = new Package(type, bodyBuf);

		return ret;
	}

	/**
	 * 字节转无符号整数
	 */
	public static int getUint8(byte b) {
		return b & 0xFF;
	}

	/**
	 * 
	 * 打包、解包之后的数据包
	 * 
	 */
	public static class Package {
		int type; // 数据包类型

		byte[] body; // 数据区

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public byte[] getBody() {
			return body;
		}

		public void setBody(byte[] body) {
			this.body = body;
		}

		public Package(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

}
