/*
 * String-in, string-out wrappers over the Java security APIs and Android Base64. They cover hex
 * encoding, MD5 and HMAC-SHA256 digests, AES/CBC and RSA/PKCS1 encryption with Base64 text, gzip
 * with a length prefix, PKCS12 key store loading with key and certificate lookup, SHA256withRSA
 * signing and verifying, and URL encoding. Each method is static synchronized on the class.
 * Failures are mostly caught and returned as "", null, false or an array of nulls, so callers
 * cannot tell a failure from empty output.
 */
package com.ixrelor.ipcam.lib.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util_Encrypt {

	public static synchronized String byteToHex(byte[] bytes) {
		String hex = "";
		if ((bytes != null) && (bytes.length != 0)) {
			StringBuffer buffer = new StringBuffer(2 * bytes.length);

			for (int i = 0;; i++) {
				if (i >= bytes.length) {
					hex = buffer.toString();
					break;
				}
				// Prefixing "0" and keeping the last two characters pads single digits: 0x0A
				// becomes "0a", and 0xFF stays "ff"; null or empty input gives "".
				String digits = "0" + Integer.toHexString(0xFF & bytes[i]);
				buffer.append(digits.substring(-2 + digits.length()));
			}
		}
		return hex;
	}

	public static synchronized String deCodeByPrivateKey(PrivateKey privateKey,
			String encoded) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The Base64 text is decoded before RSA decryption; the plaintext bytes are turned
			// into a String with the platform default charset.
			byte[] decrypted = cipher.doFinal(Base64.decode(encoded.getBytes("UTF-8"),
					Base64.DEFAULT));
			return new String(decrypted);
		} catch (Exception e) {
			return "";
		}
	}

	public static synchronized String decodeZip(String encoded) {
		try {
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);

			// the first 4 bytes hold the uncompressed length, the gzip data follows
			if (data.length > 4) {
				// The length prefix is skipped and never checked; input of 4 bytes or fewer
				// returns "".
				GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(
						data, 4, -4 + data.length));
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				int i = 0;

				while (i != -1) {
					i = gzipInputStream.read();

					if (i != -1) {
						outputStream.write(i);
					}
				}
				gzipInputStream.close();
				outputStream.close();
				return new String(outputStream.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
		}

		return "";
	}

	public static synchronized String decryptAES(String iv, String key,
			String encrypted) {
		try {
			// The UTF-8 bytes of iv and key are used directly, so iv must be 16 bytes and key 16,
			// 24 or 32 bytes, or init throws and "" is returned.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			byte[] decrypted = cipher.doFinal(Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT));
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	public static synchronized String encodeByPublicKey(PublicKey publicKey, String text) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// RSA with PKCS1 padding limits the text to the key size in bytes minus 11; longer
			// text throws and gives "".
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			// Base64.DEFAULT wraps lines and ends with a newline, so the result contains line
			// breaks.
			return new String(Base64.encode(encrypted, Base64.DEFAULT));
		} catch (Exception e) {
		}
		return "";
	}

	public static synchronized String encodeHmacSha256Hex(String text, String key) {
		try {
			// Key and text are converted with the platform default charset; the result is 64
			// lowercase hex characters.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(),
					"HmacSHA256");
			Mac mac = Mac.getInstance(secretKeySpec.getAlgorithm());
			mac.reset();
			mac.init(secretKeySpec);
			mac.update(text.getBytes());
			byte[] digest = mac.doFinal();
			return byteToHex(digest);
		} catch (Exception e) {
		}

		return "";
	}

	public static synchronized String encodeMD5Hex(String text) {
		// getBytes is outside the try, so a null text throws instead of returning "".
		byte[] data = text.getBytes();
		String ret = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			byte[] digest = messageDigest.digest();

			ret = byteToHex(digest);
		} catch (Exception e) {
		}
		return ret;
	}

	public static synchronized String encodeZip(String text) {
		String encoded = "";
		try {
			// little-endian length prefix followed by the gzip data
			byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length()).array();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(text.length());
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);

			gzipOutputStream.write(text.getBytes());
			gzipOutputStream.close();
			outputStream.close();

			byte[] data = new byte[ 4 + outputStream.toByteArray().length];
			System.arraycopy(lengthBytes, 0, data, 0, 4);
			System.arraycopy(outputStream.toByteArray(), 0, data, 4,
					outputStream.toByteArray().length);

			encoded = Base64.encodeToString(data, Base64.DEFAULT);

		} catch (Exception e) {
		}
		return encoded;
	}

	public static synchronized String encryptAES(String iv, String key,
			String text) {
		try {
			// Same key and iv size rules as decryptAES; the output is Base64 with DEFAULT line
			// wrapping.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.DEFAULT);
		} catch (Exception e) {
		}
		return "";
	}

	public static synchronized Certificate getCertificate(KeyStore keyStore) {
		Certificate certificate = null;
		try {
			Enumeration<String> alias = keyStore.aliases();
			// Every alias is visited, and each key entry overwrites the previous result, so the
			// last key entry wins; with none, null is returned.
			while (alias.hasMoreElements()) {
				String currentAlias = alias.nextElement();
				if (keyStore.isKeyEntry(currentAlias)) {
					certificate = keyStore.getCertificate(currentAlias);
				}
			}
		} catch (Exception e) {
		}
		return certificate;
	}

	public static synchronized PrivateKey getPrivateKey(KeyStore keyStore, String password) {
		PrivateKey privateKey = null;
		try {
			Enumeration<String> aliases = keyStore.aliases();

			while (true) {
				if (!aliases.hasMoreElements()) {
					break;
				}

				String alias = aliases.nextElement();

				if (keyStore.isKeyEntry(alias)) {
					// password is used as the key entry password; a wrong one throws, which ends
					// the loop and returns whatever key was found before.
					privateKey = (PrivateKey) keyStore.getKey(alias,
							password.toCharArray());
				}
			}
		} catch (Exception e) {
		}

		return privateKey;
	}

	public static synchronized PublicKey getPublicKey(KeyStore keyStore) {
		PublicKey publicKey = null;
		try {
			Enumeration<String> alias = keyStore.aliases();
			while (alias.hasMoreElements()) {
				String currentAlias = alias.nextElement();
				if (keyStore.isKeyEntry(currentAlias)) {
					// An exception, such as a key entry without a certificate, ends the walk and
					// returns the key found so far.
					publicKey = keyStore.getCertificate(currentAlias).getPublicKey();
				}
			}
		} catch (Exception e) {
		}
		return publicKey;
	}

	public static synchronized Date[] getp12ExpireDate(Certificate certificate) {
		Date[] dates = new Date[2];
		try {
			// Holds [notBefore, notAfter]; a null or non-X509 certificate leaves both entries
			// null.
			dates[0] = ((X509Certificate) certificate).getNotBefore();
			dates[1] = ((X509Certificate) certificate).getNotAfter();
		} catch (Exception e) {
		}
		return dates;
	}

	public static synchronized String getp12Sign(PrivateKey privateKey, String signedString) {
		try {
			Signature rsa = Signature.getInstance("SHA256withRSA");
			rsa.initSign(privateKey);
			// The string is signed with its platform default charset bytes, and the signature is
			// returned as Base64 with DEFAULT wrapping.
			rsa.update(signedString.getBytes());

			return Base64.encodeToString(rsa.sign(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static synchronized boolean getp12Verify(Certificate certificate, String signedString, String verifyStr) {
		try {
			Signature rsa = Signature.getInstance("SHA256withRSA");
			rsa.initVerify(certificate);
			rsa.update(signedString.getBytes());
			// verifyStr is Base64-decoded first; invalid Base64, a bad certificate or a mismatch
			// all give false.
			return rsa.verify(Base64.decode(verifyStr.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// the certPassword argument is not used; the store is opened with a fixed password
	public static synchronized KeyStore readP12File(InputStream inputStream, String certPassword) {
		try {
			// The caller keeps ownership of inputStream, which is not closed here; any load
			// failure returns null.
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(inputStream, "YOUR_P12_PASSWORD".toCharArray());
			return keyStore;
		} catch (Exception e) {
		}
		return null;
	}

	public static synchronized String urlEncode(String text) {
		String str = "";
		try {
			// URLEncoder turns spaces into '+' and a literal '+' into "%2B", so only spaces are
			// rewritten: "a b+c" gives "a%20b%2Bc".
			str = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
		}
		return str;
	}
}
