/*
 * Parses a program map section into program-level descriptors, an ordered list of elementary
 * streams each with its own descriptors, and counts of video, audio and other streams. Program
 * descriptors are pushed onto first_descriptor. The descriptors list is then seeded with them, and
 * a copy of every stream descriptor is pushed on top, giving one combined list. Parsing starts at
 * the inherited index and is bounded by both the inherited section_length and the array length.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.Stream;

import java.util.Arrays;

public class PMT extends SI {
	public class PmtEs {
		public PmtEs next;
		public int type;
		public int pid;
		public Descriptor first_descriptor;
		public PmtEs(int type, int pid) {
			this.type = type;
			this.pid = pid;
			this.first_descriptor = null;
			this.next = null;
		}
	}
	public int       program_number;
	public int       pcr_pid;
	public Descriptor first_descriptor;
	/**
	 * Head of the combined list: stream descriptor copies first, then the program descriptors.
	 */
	public Descriptor descriptors;
	public PmtEs first_es;
	/**
	 * Tail pointer that lets each new stream be appended directly, keeping first_es in section
	 * order.
	 */
	public PmtEs tail_es;
	/**
	 * Incremented by typeConvert once per stream parsed.
	 */
	public int  vidcnt = 0;
	public int  audcnt = 0;
	public int  othcnt = 0;
	
	@Override
	public void writeData(Object appData, byte[] data) {
		int len;
		int l;
		byte tag;
		byte[] ddata;
		program_number = this.extension;
		if (index + 4 > data.length)
			return;
		// The PCR PID is 13 bits and program_info_length is 12 bits, hence the 0x1f and 0x0f
		// masks.
		pcr_pid = ((data[index] & 0x1f) << 8) | (data[index+1] & 0xff);
		len = ((data[index+2] & 0x0f) << 8) | (data[index+3] & 0xff);
		index += 4;
		l = 0;
		while (l + 2 <= len && index + 2 <= data.length) {
			tag  = data[index];
			int il = data[index+1] & 0xff;
			// A zero-length or overrunning descriptor is not stored, but the loop still advances
			// by 2 + il.
			if (il <= 0 || il + 2 > len - l || index + 2 + il > data.length) {
				
			} else {
				ddata = Arrays.copyOfRange(data, index+2, index+2+il);
				Descriptor desc = new Descriptor(tag, il, ddata);
				desc.next = first_descriptor;
				first_descriptor = desc;
			}
			l += 2 + il;
			index += 2 + il;
		}
		descriptors = first_descriptor;
		// l now tracks an absolute offset, checked against section_length + 3 - 4, the section end
		// minus its CRC; with section_length 40, the loop stops once fewer than five bytes remain
		// before offset 39.
		l = index;
		while (l + 5 <= section_length + 3 - 4 && index + 5 <= data.length) {
			byte type = data[index];
			int pid = ((data[index+1] & 0x1f) << 8) | (data[index+2] & 0xff);
			int eslen = ((data[index+3] & 0x0f) << 8) | (data[index+4] & 0xff);
			PmtEs es = new PmtEs(typeConvert(type), pid);
			index += 5;
			// l skips the whole ES entry by its declared length, while index moves through it one
			// descriptor at a time.
			l += 5 + eslen;
			int il;
			for (int it = 0; it + 2 <= eslen && index + 2 <= data.length; it += 2 + il) {
				tag  = data[index];
				il = data[index+1] & 0xff;
				if (il <= 0 || il + 2 > eslen - it || index + 2 + il > data.length) {
					
				} else {
					ddata = Arrays.copyOfRange(data, index+2, index+2+il);
					Descriptor desc = new Descriptor(tag, il, ddata);
					desc.next = es.first_descriptor;
					es.first_descriptor = desc;
					// The copy goes on the combined list so that its next link does not disturb
					// the stream's own descriptor list.
					desc = desc.copy();
					desc.next = descriptors;
					descriptors = desc;
				}
				index += 2 + il;
			}
			// Streams are appended at the tail, unlike descriptors, so they keep section order.
			if (first_es == null) {
				tail_es = first_es = es;
			} else {
				tail_es.next = es;
				tail_es = es;
			}
		}
	}

	@Override
	public void dump() {
		MWLog.logf("PMT serviceId: 0x%04x  pcr_pid: 0x%04x\n", program_number, pcr_pid);
		for (PmtEs es = first_es; es != null; es = es.next) {
			MWLog.logf("     ES type: 0x%02x  pid: 0x%04x\n", es.type, es.pid);
			// decoded is cast directly, so it must already hold a StreamIdentifierDr; writeData
			// never sets it. Only the first match per stream is printed.
			for (Descriptor desc = es.first_descriptor; desc != null; desc = desc.next) {
				// stream identifier descriptor
				if (desc.tag == STREAM_IDENTIFIER_DESC) {
					StreamIdentifierDr idd = (StreamIdentifierDr)desc.decoded;
					MWLog.logf("            component tag: 0x%02x\n", idd.component_tag);
					break;
				}
			}
		}
	}
	/**
	 * Maps a raw stream type byte to a Stream constant and bumps the matching counter. Unknown
	 * types keep the raw value; for example, 0x05 returns 5 and counts as other.
	 */
	private int typeConvert(byte _type) {
		int type = _type & 0xff;
		switch (type) {
		case 0x01:
			type = Stream.VIDEO_STREAM_MPEG1;
			vidcnt ++;
			break;
		case 0x02:
			type = Stream.VIDEO_STREAM_MPEG2;
			vidcnt ++;
			break;
		case 0x10:
			type = Stream.VIDEO_STREAM_MPEG4;
			vidcnt ++;
			break;
		case 0x1b:
			type = Stream.VIDEO_STREAM_H264;
			vidcnt ++;
			break;
		case 0xea:
			type = Stream.VIDEO_STREAM_VC1;
			vidcnt ++;
			break;
		case 0x42:
			type = Stream.VIDEO_STREAM_AVS;
			vidcnt ++;
			break;
		case 0x03:
			type = Stream.AUDIO_STREAM_MPEG1;
			audcnt ++;
			break;
		case 0x04:
			type = Stream.AUDIO_STREAM_MPEG2;
			audcnt ++;
			break;
		// Both 0x81 and 0x06 map to AC-3 audio, so every 0x06 stream counts toward audcnt.
		case 0x81:
		case 0x06:
			type = Stream.AUDIO_STREAM_AC3;
			audcnt ++;
			break;
		case 0x8A:
			type = Stream.AUDIO_STREAM_DTS;
			audcnt ++;
			break;
		case 0x0F:
		case 0x11:
			type = Stream.AUDIO_STREAM_MPEG_AAC;
			audcnt ++;
			break;
		default:
			othcnt ++;
			break;
		}
		return type;
	}
}
