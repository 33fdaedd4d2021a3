package com.galnovan.idtv;

import com.galnovan.idtv.si.ElementaryStreamImp;

/**
 * Audio elementary stream of a service. DtvDataSource creates these for streams whose raw type has
 * the high byte 0x02.
 */
public class AudioStream extends Stream {
	
	protected AudioStream(ElementaryStreamImp esimp, String iso639LanguageCode) {
		super(esimp, iso639LanguageCode);
	}
	
	/**
	 * Gets the language code (as specified in ISO 639) of this AudioStream.
	 * @return the language code of this AudioStream.
	 */
	public String getLanguageCode() {
		return null;
	}

	/**
	 * Returns the bit rate value as specified in the ISO/IEC 13818-3 or ISO/IEC 13818-7 standards
	 * of this AudioStream.
	 * @return the bit rate value of this AudioStream.
	 */	 
	public int getRate() {
		return 0;
	}
}
