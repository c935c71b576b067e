package com.priberel.teacher.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 安全相关 
 *
 */
public class SecurityHelper 
{
	/**
	 * MD5 32位 小写
	 * @param data 源串
	 * @return
	 */
	public static String EncryptMD5_L32(String data)
	{
		String MD5Str = "";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// Uses the platform default charset, unlike the UTF-8 used for DES data; null data
			// throws, since only NoSuchAlgorithmException is caught.
			digest.update(data.getBytes());
			StringBuffer hexString = new StringBuffer();
			for ( byte aByte : digest.digest() )
			{
				// Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and prints as
				// "ff".
				int i = aByte & 0xff;
				// Values below 16 get a leading zero so every byte gives two digits and the result
				// is always 32 characters.
				if ( i < 0x10 )
				{
					hexString.append(0);
				}
				hexString.append(Integer.toHexString(i));
			}
			MD5Str = hexString.toString();
		}
		catch ( NoSuchAlgorithmException e )
		{
			e.printStackTrace();
			MD5Str = null;
		}
		return MD5Str;
	}
	/**
	 * MD5 32位 大写
	 * @param data 源串
	 * @return
	 */
	public static String EncryptMD5_U32(String data)
	{
		String MD5Str = EncryptMD5_L32(data);
		if(MD5Str != null)
		{
			MD5Str = MD5Str.toUpperCase();
		}
		return MD5Str;
	}
	/**
	 * MD5 16位 小写
	 * @param data 源串
	 * @return
	 */
	public static String EncryptMD5_L16(String data)
	{
		String L32 = EncryptMD5_L32(data);
		if(L32 != null)
		{
			// Keeps the middle 16 hex characters, i.e. digest bytes 4 to 11.
			return L32.substring(8, 24);
		}
		else
		{
			return L32;
		}
	}
	/**
	 * MD5 16位 大写
	 * @param data 源串
	 * @return
	 */
	public static String EncryptMD5_U16(String data)
	{
		String U32 = EncryptMD5_L32(data);
		if(U32 != null)
		{
			return U32.toUpperCase().substring(8, 24);
		}
		else
		{
			return U32;
		}
	}
	/**
	 * DES加密
	 * @param data 需要加密的数据（任意byte）
	 * @param key  密钥（8位）
	 * @return 加密后的数据（byte）
	 * @throws Exception
	 */
	public static byte[] EncryptDES(byte[] data ,byte[] key) throws Exception
	{
		//DES需要一个安全的随机数
		SecureRandom random = new SecureRandom();
		
		//创建一个密钥信息
		DESKeySpec deskey = new DESKeySpec(key);
		
		//加工密钥
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key1 = keyFactory.generateSecret(deskey);
		
		//获得一个加密的对象
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key1, random);
		
		return cipher.doFinal(data);
	}
	/**
	 * DES加密
	 * @param data 数据串
	 * @param key  密钥 8位字符串
	 * @return 加密后的串
	 */
	public static final String EncryptDES(String data, String key)
	{
		String EncryptData = "";
		try 
		{
			byte[] input = data.getBytes("UTF-8");
			// DESKeySpec reads the first 8 bytes of the key; a key shorter than 8 bytes throws and
			// this method returns null.
			byte[] bkey = key.getBytes();			
			byte[] an=EncryptDES(input,bkey);	        
			EncryptData= Byte2String(an);	     
		}
		catch (Exception e) 
		{
			return null;
		}
		
		return EncryptData;
	}
	/**
	 * DES解密
	 * @param data 需要解密的数据（任意byte）
	 * @param key  密钥（8位）
	 * @return 解密后的数据（byte）
	 * @throws Exception
	 */
	public static byte[] DecryptDES(byte[] data ,byte[] key) throws Exception
	{
		//DES需要一个安全的随机数
		SecureRandom random = new SecureRandom();
		
		//创建一个密钥信息
		DESKeySpec deskey = new DESKeySpec(key);
		
		//加工密钥
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); 
		SecretKey key1 = keyFactory.generateSecret(deskey);
		
		//获得一个解密的对象
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key1, random);
		
		return cipher.doFinal(data);
	}
	/**
	 * DES解密
	 * @param data 数据串
	 * @param key  密钥 8位字符串
	 * @return 解密后的串
	 */
	public static final String DecryptDES(String data, String key)
	{
		//需抓取异常
		String DecryptData = "";
		try 
		{
			// Input must be hex text as produced by Byte2String; an odd length or non-hex
			// characters end in null.
			byte[] input = String2byte(data.getBytes());
			byte[] bkey = key.getBytes();
			byte[] an = DecryptDES(input,bkey);
			DecryptData = new String(an,"UTF-8");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		return DecryptData;
	}
	/**
	 * 字符转换成字节
	 * @param cbase 字符
	 * @return
	 */
	public static byte[] String2byte(byte[] cbase)
	{
		int cLen = cbase.length;
		
		if(cLen % 2 != 0)
		{
			throw new IllegalArgumentException("长度不是偶数");
		}
		
		int bLen = cLen/2;
		byte[] bbase = new byte[bLen];
		
	    String cch;
	    for (int i = 0; i < cLen; i = i + 2)
	    {
	        cch = new String(cbase, i, 2);
	        // Each pair is parsed base 16, so "ff" gives 255, which the cast stores as -1.
	        bbase[i / 2] = (byte) Integer.parseInt(cch, 16);
	    }
	    return bbase;
	}
	/**
	 * 字节转换成字符
	 * @param bbase 字节
	 * @return 字符
	 */
	public static String Byte2String(byte[] bbase)
	{
		String EncryptData = "";
		for (int i = 0; i < bbase.length; i++)
		{
			String hex = Integer.toHexString(bbase[i] & 0xFF);
			if (hex.length() == 1)
			{
				EncryptData+= "0" + hex;
			}
			else 
			{
				EncryptData+= hex;
			}
		}

		return EncryptData.toLowerCase();
	}
}
