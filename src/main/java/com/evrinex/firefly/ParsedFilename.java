/*
 * Plain data holder for a filename split into path, name and extension strings.
 */
package com.evrinex.firefly;

public class ParsedFilename
	{
	public String path;
	public String name;
	public String extension;
	}
