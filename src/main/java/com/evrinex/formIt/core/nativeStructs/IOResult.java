/*
 * Pairs a read status and a write status, each decoded from its own native integer code; instances
 * come only from ioResultWithInts because the constructor is private.
 */
package com.evrinex.formIt.core.nativeStructs;

public class IOResult
{
	public ReadResult readResult;
	public WriteResult writeResult;

    private IOResult()
	{
	}

	/**
	 * The two codes are decoded independently, so an unknown value in either one falls back to
	 * NONE in that field alone.
	 */
	public static IOResult ioResultWithInts(int readResultInt, int writeResultInt)
	{
		IOResult ioResult = new IOResult();
		ioResult.readResult = ReadResult.readResultWithInt(readResultInt);
		ioResult.writeResult = WriteResult.writeResultWithInt(writeResultInt);
		return ioResult;
        }
}
