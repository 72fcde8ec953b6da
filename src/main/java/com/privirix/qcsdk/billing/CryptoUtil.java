/*
 * Static helpers for hashing, random strings, AES and hex output. md5Hex hashes a string into
 * uppercase hex, while signatureMd5 hashes the app's first signing certificate through toHex in
 * lowercase, so the two outputs differ in case. aesEncrypt and aesDecrypt share the static iv and
 * build the key directly from the password bytes, so a value decrypts only with the same password
 * and the same iv. randomString draws every character from the shared SecureRandom.
 */
package com.privirix.qcsdk.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil
{
	/**
	 * Shared by randomString, so every call consumes bytes from this one generator.
	 */
	public static SecureRandom random = new SecureRandom();

	static
	{
		new Random();
	}

	/**
	 * Read by both aesEncrypt and aesDecrypt, so changing it makes text encrypted earlier fail to
	 * decrypt or decrypt to different bytes.
	 */
	public static byte[] iv = {2, 1, 4, 3, 6, 5, 8, 7, 4, 3, 2, 1, 5, 6, 7, 8};

	public static String md5Hex(String str)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			byte[] digest;
			if (Build.VERSION.SDK_INT >= 19)
				digest = md5.digest(str.getBytes(StandardCharsets.UTF_8));
			else
				digest = md5.digest(str.getBytes("UTF-8"));

			char[] value = "0123456789ABCDEF".toCharArray();
			StringBuilder sb = new StringBuilder(digest.length * 2);

			for (byte b : digest)
			{
				// Masking after the shift drops the sign extension: byte -1 shifts to -1, masks to
				// 15 and prints F.
				sb.append(value[(b >> 4) & 0xF]);
				sb.append(value[b & 0xF]);
			}

			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached only when hashing throws, which includes a null str, so callers must handle a
		// null result.
		return null;
	}

	public static String signatureMd5(Context context)
	{
		String appPackageName = context.getPackageName();

		String md5 = null;
		try
		{
			int flags = PackageManager.GET_SIGNATURES;
			if (Build.VERSION.SDK_INT >= 28)
				flags = PackageManager.GET_SIGNING_CERTIFICATES;

			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo info = context.getPackageManager().getPackageInfo(appPackageName, flags);
			if (info != null)
			{
				Signature[] signatures;
				// From API 28 the signers come from SigningInfo, and a null SigningInfo returns
				// null without hashing anything.
				if (Build.VERSION.SDK_INT >= 28)
				{
					SigningInfo signingInfo = info.signingInfo;
					if (signingInfo == null)
						return md5;
					signatures = signingInfo.getApkContentsSigners();
				}
				else
				{
					signatures = info.signatures;
				}

				// Only the first signer is hashed; an empty array throws, is caught below and
				// leaves the result null.
				byte[] cert = signatures[0].toByteArray();
				InputStream input = new ByteArrayInputStream(cert);

				CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
				X509Certificate x509Cert = (X509Certificate)certificateFactory.generateCertificate(input);

				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] digest = md.digest(x509Cert.getEncoded());

				md5 = toHex(digest);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return md5;
	}

	// 生成由指定字符列表组成的指定长度的随机字符串
	public static String randomString(int length, String letters)
	{
		byte[] buffer = new byte[length];

		random.nextBytes(buffer);

		for (int i = 0; i < length; i++)
		{
			// Java's remainder keeps the byte's sign, so the index lies between -(n-1) and n-1
			// before negation: byte -7 with five letters gives -2, then 2. An empty letters string
			// throws ArithmeticException.
			int letterIndex = buffer[i] % letters.length();
			if (letterIndex < 0)
				letterIndex = -letterIndex;
			char letter = letters.charAt(letterIndex);
			buffer[i] = (byte)letter;
		}

		return new String(buffer);
	}

	/**
	 * AES加密
	 */
	public static String aesEncrypt(String s, String password) throws Exception
	{
		// The key bytes come from the password in the platform charset, and AES accepts only 16,
		// 24 or 32 bytes, so any other length makes init throw.
		byte[] raw = password.getBytes();

		SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		// ISO10126 padding fills the last block with random bytes, so the same input can give
		// different ciphertext on each call.
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
		byte[] encrypted = cipher.doFinal(s.getBytes());

		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	/**
	 * 解密
	 */
	public static String aesDecrypt(String s, String password) throws Exception
	{
		byte[] encrypted = Base64.decode(s, Base64.DEFAULT);
		byte[] raw = password.getBytes();
		SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
		byte[] decrypted = cipher.doFinal(encrypted);

		return new String(decrypted);
	}

	public static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte aByte : bytes)
		{
			// toHexString sign-extends negative bytes, so -1 becomes ffffffff and is cut to its
			// last two digits, while 10 becomes a and is padded to 0a.
			String hex = Integer.toHexString(aByte);
			int len = hex.length();
			if (len == 1)
				hex = "0" + hex;
			if (len > 2)
				hex = hex.substring(len - 2, len);

			sb.append(hex.toLowerCase());
		}

		return sb.toString();
	}
}
