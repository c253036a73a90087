/*
 * Static helpers for a camera app: little-endian byte decoding, file copy and rename, URL query
 * parsing, random-suffixed names and MD5-based image file names. It also holds simple input
 * checks, detection of a vendor hardware decoder in the system codec list, and width-based line
 * wrapping for a Paint. Most methods are static synchronized, so calls to them run one at a time
 * on the Util class. The byte decoders, isSupportMediaCodecHardDecoder and translateStr are not
 * synchronized.
 */
package com.ixrelor.ipcam.lib.util;

import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Util {
	private static final char[] RandomCodes = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
		'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
		'Y', 'Z'
	};

	/**
	 * Only lengths 1, 2 and 4 are decoded; any other length returns 0. For example, {0x01, 0x02}
	 * gives 0x0201 = 513.
	 */
	public static final int byteArrayToInt_Little(byte[] b) {
		if (b.length == 1) {
			return b[0] & 0xFF;
		} else if (b.length == 2) {
			return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
		} else if (b.length == 4) {
			return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
		}
		return 0;
	}

	/**
	 * Reads four bytes from offset, so offset + 3 must be inside b; a set top bit gives a negative
	 * int.
	 */
	public static final int byteArrayToInt_Little(byte[] b, int offset) {
		return b[offset + 0] & 0xFF | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
				| (b[offset + 3] & 0xFF) << 24;
	}

	/**
	 * Masking with 0xFFL widens each byte to an unsigned long before shifting, so shifts of 32 and
	 * above keep their bits.
	 */
	public static final long byteArrayToLong_Little(byte[] b, int offset) {
		return b[offset] & 0xFFL | (b[(offset + 1)] & 0xFFL) << 8 | (b[(offset + 2)] & 0xFFL) << 16
				| (b[(offset + 3)] & 0xFFL) << 24 | (b[(offset + 4)] & 0xFFL) << 32
				| (b[(offset + 5)] & 0xFFL) << 40 | (b[(offset + 6)] & 0xFFL) << 48
				| (b[(offset + 7)] & 0xFFL) << 56;
	}

	public static final short byteArrayToShort_Little(byte[] b, int offset) {
		int i = b[(offset + 0)] & 0xFF | (b[(offset + 1)] & 0xFF) << 8;
		// The cast keeps the sign, so {0xFF, 0xFF} gives -1.
		return (short) i;
	}

	/**
	 * Returns false if the source is missing or any I/O step throws. An existing target is deleted
	 * first, and the copy runs in 1024-byte chunks until read returns 0 or -1.
	 */
	public static synchronized boolean fileCopy(File oldFile, File newFile) {
		try {
			if (oldFile.exists()) {
				if (newFile.exists()) {
					newFile.delete();
				}

				try (FileInputStream fileInputStream = new FileInputStream(oldFile);
						FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
					byte[] buffer = new byte[1024];
					int i;

					while ((i = fileInputStream.read(buffer)) > 0)
						fileOutputStream.write(buffer, 0, i);
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Nothing is reported back. A null argument or a missing source leaves both files untouched;
	 * otherwise any existing target is deleted before renaming.
	 */
	public static synchronized void fileRename(File oldFile, File newFile) {
		if ((oldFile == null) || (newFile == null) || (!oldFile.exists())) {
			return;
		}
		if (newFile.exists()) {
			newFile.delete();
		}
		try {
			oldFile.renameTo(newFile);
		} catch (Exception e) {
			return;
		}
	}
	
	public static synchronized HashMap<String, String> getParams(String url) {
		// With no '?', indexOf gives -1, so the whole string is parsed as the query.
		String params = url.substring(url.indexOf("?") + 1);
		HashMap<String, String> hashMap = new HashMap<String, String>();

		String[] pairs = params.split("&");

		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			// Pairs without a value are dropped, "a=b=c" keeps "b", and a repeated key keeps its
			// last value; for example "x?v=ab&t=1" gives {v=ab, t=1}.
			String[] items = pair.split("=");
			if (items.length >= 2) {
				hashMap.put(items[0], items[1]);
			}
		}
		return hashMap;
	}
	
	public static synchronized String getRandom(int length) {
		StringBuilder code = new StringBuilder("");

		for (int i = 0; i < length; i++) {
			int j = StdRandom.uniform(0, 35);
			code.append(RandomCodes[j]);
		}

		// The result is the current time in milliseconds followed by length characters drawn from
		// RandomCodes.
		return Calendar.getInstance().getTimeInMillis() + code.toString();
	}
	
	public static synchronized String getYoutubeImagePath(String url) {
		String imagePath = "";

		try {
			HashMap<String, String> params = getParams(url);
			String videoId = params.get("v");
			// If there is no non-empty "v" parameter, the whole url is used as the id; any
			// exception leaves the result "".
			String id = (videoId == null) || (videoId.equals("")) ? url : videoId;

			imagePath = "http://i.ytimg.com/vi/" + id + "/0.jpg";
		} catch (Exception ex) {
		}
		return imagePath;
	}

	public static synchronized String imageUrlToFileName(String imageUrl, boolean appendRandom) {
		// trim runs before the try, so a null imageUrl throws here and the fallback names below do
		// not apply.
		imageUrl = imageUrl.trim();
		String fileName;
		try {
			String url = imageUrl;
			if ((imageUrl.startsWith("http://www.youtube.com")) || (imageUrl.startsWith("https://www.youtube.com"))) {
				url = getYoutubeImagePath(imageUrl);
			}

			// The name is the 32-character MD5 hex of the url. For example, with appendRandom it
			// becomes hash + millis + 3 characters + ".png".
			fileName = Util_Encrypt.encodeMD5Hex(url);

			if (appendRandom) {
				fileName = fileName + getRandom(3) + ".png";
			} else {
				fileName += ".png";
			}
		} catch (Exception e) {
			if (appendRandom) {
				fileName = getRandom(3) + ".png";
			} else {
				fileName = "image.png";
			}
		}
		return fileName;
	}

	public static synchronized boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		email = email.trim();
		int i = email.indexOf("@");
		// Only checks that the trimmed text has at least 3 characters and an '@' that is neither
		// first nor last: "a@b" passes, "@ab" and "ab@" fail.
		if ((email.length() < 3) || (i <= 0) || (i >= email.length() - 1)) {
			return false;
		}
		return true;
	}

	public static synchronized boolean isHalfAngle(String text) {
		try {
			// Encodes with the platform default charset and decodes as ISO-8859-1, which maps one
			// byte to one char. Equal lengths therefore mean every character was encoded as a
			// single byte, and empty text returns true.
			String s = new String(text.getBytes(), "ISO-8859-1");
			if (text.length() == s.length()) {
				return true;
			}
		} catch (UnsupportedEncodingException e) {

		}
		return false;
	}

	public static synchronized boolean isMobileNumber(String number) {
		// Checks only the "09" prefix and the length of 10; the characters are not checked to be
		// digits.
		if ((number.startsWith("09")) && (number.length() == 10)) {
			return true;
		}
		return false;
	}

	public static synchronized boolean isName(String name) {
		if (name == null) {
			return false;
		}

		// The whole name must be only characters in that ideograph range, or only ASCII letters
		// and whitespace; mixing the two fails, and an empty name matches.
		String pattern = "^[\\u4e00-\\u9fa5]*$|^[A-Za-z\\s]*$";
		Pattern patternObj = Pattern.compile(pattern);
		return patternObj.matcher(name).matches();
	}

	public static boolean isSupportMediaCodecHardDecoder() {
		boolean supportMediaCodecHardDecoder = false;
		File codes = new File("/system/etc/media_codecs.xml");
		try (FileInputStream fileInputStream = new FileInputStream(codes)) {
			XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(fileInputStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					String name = xmlPullParser.getName();
					if (eventType == XmlPullParser.START_TAG && "MediaCodec".equals(name)) {
						// Takes the first attribute of the tag, whatever its name; a missing file
						// or any parse error ends the scan and returns false.
						String codecName = xmlPullParser.getAttributeValue(0);
						// a vendor OMX codec (not the Google software one) means hardware decoding
						if (codecName.startsWith("OMX.") && !codecName.startsWith("OMX.google.")) {
							return true;
						}
					}
				}
				case XmlPullParser.TEXT:
				case XmlPullParser.END_TAG:
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
		}

		return supportMediaCodecHardDecoder;
	}

	public static synchronized boolean isYoutubeUrl(String url) {
		boolean isYoutubeUrl = false;
		if ((url.startsWith("http://www.youtube.com")) || (url.startsWith("https://www.youtube.com"))) {
			isYoutubeUrl = true;
		}
		return isYoutubeUrl;
	}

	public static String translateStr(String text, Paint paint, float maxWidth) {
		int length = text.length();
		StringBuffer result = new StringBuffer();
		StringBuilder line = new StringBuilder();
		int i = 0;

		while (i < length) {
			char c = text.charAt(i);
			line.append(c);
			float width;
			if (c != '\n') {
				width = paint.measureText(line.toString());
			} else {
				// A newline is consumed here and forced into the break branch, so "ab\ncd" becomes
				// "ab", a break, then "cd" with the line width reset.
				i++;
				width = maxWidth;
			}

			// a line that would get too wide is broken and the character is measured again on the new
			// line; a character too wide even for a line of its own takes that line anyway
			if (width < maxWidth || (c != '\n' && line.length() == 1)) {
				result.append(c);
				i++;
			} else {
				result.append("\n");
				line = new StringBuilder();
			}
		}
		return result.toString();
	}
}
