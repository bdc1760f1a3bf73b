/*
 * Decodes a native integer code into one of three library kinds.
 */
package com.evrinex.formIt.core.nativeStructs;

public enum LibraryType
{
	SKETCH(0x0),
	APPLICATION(0x1),
	BUNDLE(0x2);

	private int mType;

	private LibraryType(int aType)
	{
		mType = aType;
	}

	/**
	 * Each known code maps to the constant with the same value. Unknown codes fail the assert when
	 * assertions are enabled and otherwise become SKETCH.
	 */
	public static LibraryType libraryTypeWithInt(int aType)
	{
		LibraryType libType;
		switch (aType)
		{
		case 0x0:
			libType = SKETCH;
			break;
		case 0x1:
			libType = APPLICATION;
			break;
		case 0x2:
			libType = BUNDLE;
			break;
		default:
			assert false;
			libType = SKETCH;
			break;
		}
		return libType;
	}
}
