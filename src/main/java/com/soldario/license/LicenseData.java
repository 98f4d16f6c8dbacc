package com.soldario.license;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Simple wrapper around package's license data.
 */
public final class LicenseData {
	private final long m_creationDate;
	private final long m_expirationDate;
	private final String m_userName;
	private final String m_reserved;
	private final String m_licenceType;

	private static final String ASCII = "US-ASCII";

	/**
	 * Field order must match the decrypted layout: two stub bytes, user name, creation millis,
	 * expiration millis, licence type, reserved. Moving one read shifts every field after it.
	 */
	private LicenseData(final byte[] data) {
		final BytesWrapper wrapper = new BytesWrapper(data);
		// skip a stub
		wrapper.skip(2);
		m_userName = wrapper.readString();
		m_creationDate = wrapper.readLong();
		m_expirationDate = wrapper.readLong();
		m_licenceType = wrapper.readString();
		m_reserved = wrapper.readString();
	}

	/**
	 * Data, reserved for client code.
	 * 
	 * @return the reserved data
	 */
	public String getReserved() {
		return m_reserved;
	}

	/**
	 * Is license valid.<br/>
	 * Checks set of fields and returns flag, indicating validity of data.
	 * 
	 * @return {@code true} if valid.
	 */
	public boolean isValid() {
		// Any single failed check makes the license invalid. Through isExpired, this includes a
		// creation date that is still in the future.
		if (m_creationDate > m_expirationDate // Creation date is after
												// expiration date
				|| isExpired() // Expired
				|| null == m_userName // No username
				|| null == m_licenceType // No license type
		) {
			return false;
		}

		return true;
	}

	/**
	 * Is package expired.
	 * 
	 * @return {@code true} if expired
	 */
	public boolean isExpired() {
		final long current = System.currentTimeMillis();
		// Also true while the clock is before the creation date, so a license that has not started
		// yet counts as expired.
		return m_expirationDate < current || current < m_creationDate;
	}

	/**
	 * Is data empty.<br/>
	 * Check for required fields of class; e.g. user name, creation/expiration
	 * dates and so on.
	 * 
	 * @return the data is empty
	 */
	public boolean isEmpty() {
		// A zero date counts as absent here, as does a null user name or licence type.
		return m_creationDate == 0L || m_expirationDate == 0L || null == m_userName || null == m_licenceType;
	}

	/**
	 * Gets the name of the user.
	 * 
	 * @return the user name
	 */
	public String getUserName() {
		return m_userName;
	}

	/**
	 * Gets the expiration date.
	 * 
	 * @return the expiration date
	 */
	public Date getExpirationDate() {
		return new Date(m_expirationDate);
	}

	/**
	 * Gets the creation date.
	 * 
	 * @return the creation date
	 */
	public Date getCreationDate() {
		return new Date(m_creationDate);
	}

	/**
	 * Gets the licence type.
	 * 
	 * @return the licence type
	 */
	public String getLicenceType() {
		return m_licenceType;
	}

	/**
	 * Build object from package's data.
	 * 
	 * @param clazz
	 *            the bootstrap class, used to read resource from package
	 * @param resNewer
	 *            the name of resource file for signed data
	 * @param resLegacy
	 *            the name of resource file contains legacy license data
	 * @param private_key
	 *            the key exponent
	 * @param modulus
	 *            the modulus
	 * @return the license data
	 */
	public static LicenseData fromPackage(final Class<?> clazz, final String resNewer, final String resLegacy,
			final byte[] private_key, final byte[] modulus) {
		// read resource file for content
		byte[] data = readNewLicense(clazz, resNewer);
		// The binary resource wins. The legacy decimal resource is read only when the binary one
		// is missing, empty or failed to read.
		if (null == data) { // fallback to legacy scheme of signing
			data = readOldLicense(clazz, resLegacy);
		}

		// Stays null when neither resource produced any bytes.
		LicenseData license = null;
		if (null != data) {
			// NOTE: signing simply use RSA crypto system but in different modes
			// RSA/None/NoPadding
			BigInteger dataInt = new BigInteger(1, data);
			// Signum 1 reads each array as an unsigned big-endian number, so a leading byte of
			// 0x80 or more cannot make it negative. toByteArray on the result drops leading zero
			// bytes and adds a 0x00 byte when the top bit is set, so the first decrypted byte
			// affects the layout.
			BigInteger keyInt = new BigInteger(1, private_key);
			BigInteger modInt = new BigInteger(1, modulus);

			// decrypt data from file
			data = dataInt.modPow(keyInt, modInt).toByteArray();

			// decode data into wrapper
			license = new LicenseData(data);
		}

		return license;
	}

	/**
	 * Read old license.<br>
	 * This is original implementation and stores the data as a decimal
	 * string.
	 * 
	 * @param clazz
	 *            the clazz
	 * @param resource
	 *            the resource
	 * @return the byte[]
	 */
	private static byte[] readOldLicense(final Class<?> clazz, final String resource) {
		String raw = null;

		try {
			final InputStream stream = clazz.getResourceAsStream(resource);
			if (null != stream) {
				// A single read of at most 512 bytes; longer text is cut off, and the stream may
				// return fewer bytes than it holds.
				byte[] buffer = new byte[512];
				int readCount = stream.read(buffer);
				if (readCount > 0) {
					raw = new String(buffer, 0, readCount, ASCII);
				}

				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Empty or absent text gives null. Text that is not a base-10 number makes the BigInteger
		// constructor throw NumberFormatException, which is not caught here.
		return !TextUtils.isEmpty(raw) ? new BigInteger(raw, 10).toByteArray() : null;
	}

	/**
	 * Read new license.<br>
	 * This is a new implementation and uses binary data.
	 * 
	 * @param clazz
	 *            the clazz
	 * @param resource
	 *            the resource
	 * @return the byte[]
	 */
	private static byte[] readNewLicense(final Class<?> clazz, final String resource) {
		byte[] data = null;
		try {
			final InputStream stream = clazz.getResourceAsStream(resource);
			if (null != stream) {
				// At most 256 bytes, i.e. a value of up to 2048 bits, come from one read call.
				byte[] buffer = new byte[256];
				int readCount = stream.read(buffer);

				if (readCount > 0) {
					// shrink buffer
					data = new byte[readCount];
					System.arraycopy(buffer, 0, data, 0, readCount);
				}

				// cleanup
				stream.close();
			}
		} catch (IOException e) {
			// A failure before the copy leaves null; a failure on close still returns the copied
			// bytes.
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Utility class for transferring data.
	 */
	static class BytesWrapper {
		/**
		 * Sequential big-endian reader: every read advances m_position, and reading past the end
		 * throws ArrayIndexOutOfBoundsException.
		 */
		private final byte[] m_data;
		private int m_position;

		public BytesWrapper(final byte[] data) {
			m_data = data;
		}

		public String readString() {
			String string = null;
			// A string is a 4-byte length followed by that many ASCII bytes; 00 00 00 03 then
			// three bytes gives a 3-character string. A negative or too-large length makes the
			// String constructor throw.
			int length = readInt();
			try {
				string = new String(m_data, m_position, length, ASCII);
				m_position += length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return string;
		}

		public int readInt() {
			int res = 0;
			// Most significant byte first; masking with 0xff stops sign extension, so 00 00 01 2C
			// gives 300.
			res |= (m_data[m_position++] & 0xff) << 24;
			res |= (m_data[m_position++] & 0xff) << 16;
			res |= (m_data[m_position++] & 0xff) << 8;
			res |= (m_data[m_position++] & 0xff);

			return res;
		}

		public long readLong() {
			long res = 0;
			// The widening to long before shifting matters: an int shifted by 56 only moves 24
			// bits, since int shifts use the low five bits.
			res |= ((long) m_data[m_position++] & 0xff) << 56;
			res |= ((long) m_data[m_position++] & 0xff) << 48;
			res |= ((long) m_data[m_position++] & 0xff) << 40;
			res |= ((long) m_data[m_position++] & 0xff) << 32;
			res |= ((long) m_data[m_position++] & 0xff) << 24;
			res |= ((long) m_data[m_position++] & 0xff) << 16;
			res |= ((long) m_data[m_position++] & 0xff) << 8;
			res |= ((long) m_data[m_position++] & 0xff);

			return res;
		}

		public void skip(int bytes) {
			// No bounds check; the next read fails if this moves past the end.
			m_position += bytes;
		}
	}
}
