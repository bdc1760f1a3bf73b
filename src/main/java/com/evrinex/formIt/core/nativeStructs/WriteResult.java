/*
 * Decodes native write-status codes 0x0 to 0x3 into four outcomes.
 */
package com.evrinex.formIt.core.nativeStructs;

public enum WriteResult
{
	GOOD(0x0),
	BAD(0x1),
	UNRECOGNIZED_VERSION(0x2),
	NONE(0x3);

	private int mType;

	private WriteResult(int aType)
	{
		mType = aType;
	}

	/**
	 * Unknown codes fail the assert and then become NONE, so NONE covers both a genuine 0x3 and an
	 * unrecognised value.
	 */
	public static WriteResult writeResultWithInt(int aType)
	{
		WriteResult writeResult;
		switch (aType)
		{
			case 0x0:
				writeResult = GOOD;
				break;
			case 0x1:
				writeResult = BAD;
				break;
			case 0x2:
				writeResult = UNRECOGNIZED_VERSION;
				break;
			case 0x3:
				writeResult = NONE;
				break;
			default:
				assert false;
				writeResult = NONE;
				break;
		}
		return writeResult;
    }
}
