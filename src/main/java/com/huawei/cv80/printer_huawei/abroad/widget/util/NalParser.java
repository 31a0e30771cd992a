/*
 * Classifies a byte buffer by the low five bits of its fifth byte, the unit type that follows a
 * four-byte start code. It returns 0 or 1 for the listed types and -1 for null, short or unlisted
 * input, and isKeyFrame is true only for 0.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

public class NalParser {
	public static int getFrameType(byte[] array) {
		if (array == null || array.length < 5) {
			return -1;
		}

		// For example, array[4] = 0x65 gives 0x65 & 0x1F = 5, so the result is 0.
		if ((array[4] & 0x1F) == 5 || (array[4] & 0x1F) == 7) {
			return 0;
		}

		if ((array[4] & 0x1F) == 1 || (array[4] & 0x1F) == 2 || (array[4] & 0x1F) == 3 || (array[4] & 0x1F) == 4 || (array[4] & 0x1F) == 6 || (array[4] & 0x1F) == 8 || (array[4] & 0x1F) == 10 || (array[4] & 0x1F) == 11 || (array[4] & 0x1F) == 12) {
			return 1;
		}

		if ((array[4] & 0x1F) == 9) {
			// find the next 00 00 00 01 start code and classify the unit that follows it
			int first = 0;
			int count = 0;
			byte[] primer = null;

			for (int i = 5; i < array.length; ++i) {
				if (count == 0 && array[i] == 0) {
					first = i;
					count = 1;
				} else if (count < 3 && array[i] == 0) {
					++count;
				} else if (count == 3 && array[i] == 1 && i + 1 < array.length) {
					primer = new byte[5];
					System.arraycopy(array, first, primer, 0, 5);
					break;
				} else {
					first = 0;
					count = 0;
				}
			}

			return getFrameType(primer);
		}

		return -1;
	}

	public static boolean isKeyFrame(byte[] array) {
		int frameType = getFrameType(array);

		switch (frameType) {
		case 0:
			return true;
		default:
			return false;
		}
	}
}
