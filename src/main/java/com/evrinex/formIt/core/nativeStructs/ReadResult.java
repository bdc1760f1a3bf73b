/*
 * Maps native read-status codes 0x0 to 0xB onto twelve named outcomes, one per code in declaration
 * order.
 */
package com.evrinex.formIt.core.nativeStructs;

public enum ReadResult
{
	LOADED(0x0),
	GOOD(0x1),
	UNRECOGNIZED_FILETYPE(0x2),
	UNRECOGNIZED_VERSION(0x3),
	UNRECOGNIZED_OFFSET(0x4),
	OLDERFILE(0x5),
	BAD(0x6),
	FAILED(0x7),
	COULDNT_OPEN(0x8),
	COULDNT_CREATE_IMAGE(0x9),
	END_OF_FILE(0xA),
	NONE(0xB);

	private int mType;

	private ReadResult(int aType)
	{
		mType = aType;
	}

	/**
	 * Each known code maps to the constant with the same value, for example 0x8 gives COULDNT_OPEN
	 * and 0xA gives END_OF_FILE. Any code outside 0x0 to 0xB fails the assert when assertions are
	 * on and otherwise becomes NONE, so NONE can mean either a genuine 0xB or an unrecognised
	 * code.
	 */
	public static ReadResult readResultWithInt(int aType)
	{
		ReadResult readResult;
		switch (aType)
		{
			case 0x0:
				readResult = LOADED;
				break;
			case 0x1:
				readResult = GOOD;
				break;
			case 0x2:
				readResult = UNRECOGNIZED_FILETYPE;
				break;
			case 0x3:
				readResult = UNRECOGNIZED_VERSION;
				break;
			case 0x4:
				readResult = UNRECOGNIZED_OFFSET;
				break;
			case 0x5:
				readResult = OLDERFILE;
				break;
			case 0x6:
				readResult = BAD;
				break;
			case 0x7:
				readResult = FAILED;
				break;
			case 0x8:
				readResult = COULDNT_OPEN;
				break;
			case 0x9:
				readResult = COULDNT_CREATE_IMAGE;
				break;
			case 0xA:
				readResult = END_OF_FILE;
				break;
			case 0xB:
				readResult = NONE;
				break;
			default:
				assert false;
				readResult = NONE;
				break;
		}
		return readResult;
    }
}
