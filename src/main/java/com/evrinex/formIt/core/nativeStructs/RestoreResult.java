/*
 * Decodes a native restore status into one of three outcomes: nothing to restore, restored, or
 * error.
 */
package com.evrinex.formIt.core.nativeStructs;

public enum RestoreResult
{
    NOTHING_TO_RESTORE(0),
    RESTORED(1),
    ERROR(2);

    private int mType;

	private RestoreResult(int aType)
	{
		mType = aType;
	}

	/**
	 * Unknown codes fail the assert and then report ERROR, so an unexpected value is treated as a
	 * failed restore.
	 */
	public static RestoreResult restoreResultWithInt(int aType)
	{
		RestoreResult resType;
		switch (aType)
		{
		case 0:
            resType = NOTHING_TO_RESTORE;
            break;
            case 1:
            resType = RESTORED;
            break;
        case 2:
        	resType = ERROR;
            break;
        default:
            assert false;
            resType = ERROR;
            break;
        }
        return resType;
    }
}
