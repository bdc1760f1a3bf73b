/*
 * Holds a list of levels alongside a separate count; nothing here keeps numItems equal to
 * itemList.size().
 */
package com.evrinex.formIt.core.nativeStructs;

import java.util.ArrayList;

public class LevelList
{
	public int numItems;
	public ArrayList<LevelData> itemList;
}
