/**
 * Decodes length bytes of UTF-8, starting at offset, into a String with one char per sequence. The
 * lead byte's high bits give the number of continuation bytes, and each continuation byte adds its
 * low six bits. Only one- to three-byte sequences are accepted. A longer or invalid lead,
 * truncated input, or a bad continuation byte throws. For example, 0xC3 0xA9 gives (0x03<<6)|0x29
 * = 0xE9.
 */
public class Utf8Decoder {


	public static String decodeUtf8(byte[] input, int offset, int length)
		throws Exception {

		StringBuffer result = new StringBuffer(length);

		while (length>0) {
			int ch = input[offset++] & 0xff;
			length--;

			if ( (ch & 0x80) == 0) {
				result.append( (char) ch);
				continue;
			}
			int countMore = -1;
			int value = 0;
			if ( (ch & 0xe0) == 0xc0) {
				countMore = 1;
				value = ch & 0x1f;
			}
			else if ( (ch & 0xf0) == 0xe0) {
				countMore = 2;
				value = ch & 0xf;
			}

			else if ( (ch & 0xf8) == 0xf0) {
				countMore = 3;
				value = ch & 7;

			}
			else if ( (ch & 0xfc) == 0xf8) {
				countMore = 4;
				value = ch & 3;

			}
			else if ( (ch & 0xfe) == 0xfc) {
				countMore = 5;
				value = ch & 1;

			}
			if (countMore > 2) {
				throw new Exception(
						"Non UCS-2 characters are not supported.");
			}
			else if (countMore == -1) {
				throw new Exception(
						"Invalid start byte for UTF-8 sequence.");
			}
			else if ( (length -= countMore) < 0) {
				throw new Exception("Not enough data.");
			}
			while (countMore-- > 0) {
				ch = input[offset++] & 0xff;
				if ( (ch & 0xc0) == 0x80) {
					value = (value << 6) | (ch & 0x3f);
				}
				else
					throw new RuntimeException(
							"Invalid byte in UTF-8 sequence.");
			}
			result.append( (char) value);

		} // while length>0
		return result.toString();

	}
}
