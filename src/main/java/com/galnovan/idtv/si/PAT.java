/*
 * Parses a program association section into a linked list of program number and PID pairs,
 * counting the non-zero program numbers. Parsing starts at the inherited index, and the inherited
 * extension gives the transport stream id, so both must be set before writeData runs.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWLog;

public class PAT extends SI {
	public int ts_id;
	public PatProgram first_program;
	public int prog_cnt = 0;
	public class PatProgram {
		public PatProgram next;
		public int number;
		public int pid;
		public PatProgram(int number, int pid) {
			this.number = number;
			this.pid = pid;
			this.next = null;
		}
	}
	@Override
	public void writeData(Object appData, byte[] data) {
		ts_id = this.extension;
		// Subtracts eight header bytes and four CRC bytes, then divides by four bytes per entry;
		// for example, a 20-byte section gives 2 entries.
		int cnt = (data.length - 8 - 4) / 4; 
		while (cnt-- > 0 && index >= 0 && index + 4 <= data.length) {
			int number = ((data[index] & 0xff) << 8) | (data[index+1] & 0xff);
			// The PID is 13 bits, so only the low five bits of the first byte are kept.
			int pid = ((data[index+2] & 0x1f) << 8) | (data[index+3] & 0xff);
			PatProgram prog = new PatProgram(number, pid);
			// Each entry is pushed at the head, so the list ends up in reverse section order.
			prog.next = first_program;
			first_program = prog;
			// Program number zero stays in the list but is not counted.
			if (number != 0)
				prog_cnt++;
			index += 4;
		}
	}
	
	@Override
	public void dump() {
		MWLog.logf("PAT tsId: 0x%04x\n", ts_id);
		for (PatProgram prog = first_program; prog != null; prog = prog.next) {
			MWLog.logf("     serviceId: 0x%04x  pid: 0x%04x\n", prog.number, prog.pid);
		}
	}
}
