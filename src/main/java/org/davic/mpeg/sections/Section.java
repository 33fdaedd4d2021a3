/*
 * Wraps one raw section's bytes and decodes header fields at fixed byte offsets; each data and
 * header accessor throws NoDataAvailableException when no data is set. A slot counts as full while
 * it holds data and setEmpty clears it, which is how the ring filter reuses slots. getData returns
 * copies, while clone shares the same byte array.
 */
package org.davic.mpeg.sections;

public class Section implements Cloneable {
	protected byte[] dataSource = null;

	protected Section() {
	}

	protected Section(byte[] source) {
	   this.dataSource = source;
	}

	protected void setDataSource(byte[] source) {
		this.dataSource = source;
	}

	boolean isEmpty() {
		if (dataSource == null) {
			return true;
		}
		return false;
	}

	public byte[] getData() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		int len = dataSource.length;
		byte[] ret = new byte[len];
		System.arraycopy(dataSource, 0, ret, 0, len);
		return ret;
	}

	public byte[] getData(int index, int length)
			throws NoDataAvailableException, IndexOutOfBoundsException {
			if (dataSource == null) {
				throw new NoDataAvailableException();
			}
			// index is 1-based
			if ((index < 1) || (length < 0)
				|| ((index - 1 + length) > dataSource.length)) {
				throw new IndexOutOfBoundsException();
			}

			// For example, index 1 and length 3 copy bytes 0..2; with 10 bytes, index 8 and length
			// 4 are rejected since 7 + 4 > 10.
			byte[] ret = new byte[length];
			System.arraycopy(dataSource, index - 1, ret, 0, length);
			return ret;
	}

	public byte getByteAt(int index) throws NoDataAvailableException,
		IndexOutOfBoundsException {
			if (dataSource == null) {
				throw new NoDataAvailableException();
			}
			if ((index < 1) || (index > dataSource.length)) {
				throw new IndexOutOfBoundsException();
			}
			return (dataSource[index - 1]);
	}

	public int table_id() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}
		// Masking with 0xff turns the signed byte into 0..255.
		return (dataSource[0] & 0x000000ff);
	}

	public int ts_id() throws NoDataAvailableException {
		int tsid = 0x00000000;
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		// Bytes 8 and 9 form a big-endian 16-bit value, so 0x12 and 0x34 give 0x1234; fewer than
		// 10 bytes raise ArrayIndexOutOfBoundsException.
		tsid = dataSource[8] & 0x000000ff;
		tsid <<=8;
		tsid += dataSource[9] & 0x000000ff;
		return tsid;
	}

	public boolean section_syntax_indicator() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		if (((dataSource[1] >> 7) & 0x00000001) == 0x00000001) {
			return true;
		} else {
			return false;
		}
	}

	public boolean private_indicator() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}
		if (((dataSource[1] >> 6) & 0x00000001) == 0x00000001) {
			return true;
		} else {
			return false;
		}
	}

	public int section_length() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}
		int len = 0;

		// The low 4 bits of byte 1 are the high bits of a 12-bit length; bytes 0xB1 and 0x23 give
		// 0x123, which is 291.
		len = dataSource[1] & 0x0f;
		len <<=8;
		len += dataSource[2] & 0x000000ff;
		return len;
	}

	public int table_id_extension() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}
		int tid_ext = 0x00000000;

		tid_ext = dataSource[3] & 0x000000ff;
		tid_ext <<=8;
		tid_ext +=dataSource[4] & 0x000000ff;
		return tid_ext;
	}

	public short version_number() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		// Shifting right drops bit 0 and the 0x1f mask keeps bits 1..5, so sign extension never
		// reaches the result; 0xC3 gives 0x01.
		return (short)((dataSource[5] >> 1) & 0x00001f);
	}

	public boolean current_next_indicator() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}
		if ((dataSource[5] & 0x00000001) == 0x00000001) {
			return true;
		} else {
			return false;
		}
	}

	public int section_number() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		return (dataSource[6] & 0xff);
	}

	public int last_section_number() throws NoDataAvailableException {
		if (dataSource == null) {
			throw new NoDataAvailableException();
		}

		return (dataSource[7] & 0xff);
	}

	/**
	 * Inverse of isEmpty; the ring filter uses it to find a free slot.
	 */
	public boolean getFullStatus() {
		if (dataSource != null) {
			return true;
		}
		return false;
	}
        
      public void setEmpty(){
        dataSource = null;
      }

	public Object clone() {
		Section s = new Section();
		s.setDataSource(dataSource);
		return s;
	}
}
