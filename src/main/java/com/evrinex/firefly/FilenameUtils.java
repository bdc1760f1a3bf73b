/*
 * Splits a file into a parent path ending in a separator, a base name and a dot-led extension:
 * b.tar.gz gives b.tar and .gz; .bashrc or no dot gives an empty extension.
 */
package com.evrinex.firefly;

import java.io.File;

public class FilenameUtils {
	
	static ParsedFilename Parse(File f){
		final ParsedFilename fn = new ParsedFilename();
		fn.path = f.getParent();
		if( fn.path.charAt(fn.path.length()-1) != File.separatorChar )
			fn.path += File.separator;
		final String fullName = f.getName();
		final int periodPos = fullName.lastIndexOf('.');
		
		if(periodPos <= 0){
			fn.name = fullName;
			fn.extension = "";
		}else{
			fn.name = fullName.substring(0, periodPos);
			fn.extension = fullName.substring(periodPos);
		}
		
		return fn;
	}

}
