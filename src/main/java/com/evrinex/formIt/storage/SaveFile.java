/*
 * Wraps an existing file along with an optional model modification time, kept apart from the file
 * system's own time.
 */
package com.evrinex.formIt.storage;

import java.io.File;

/**
 * <p>SaveFile is a wrapper of file</p>
 */
public class SaveFile {

	private File file;
	private long modelLastModifiedDate;
	
	/**
	 * Rejects a missing file with an AssertionError; this constructor leaves the model date at 0.
	 */
	public SaveFile( File f ) {
		if ( !f.exists() )
			throw new AssertionError("Cant' create a save file if file not exists yet!");
		
		file = f;
	}
	
	public SaveFile( File f, long modelLastModifiedDate ) {
		if ( !f.exists() )
			throw new AssertionError("Cant' create a save file if file not exists yet!");
		
		file = f;
		this.modelLastModifiedDate = modelLastModifiedDate;
	}
	
	public long getModelLastModifiedDate() {
		return modelLastModifiedDate;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getAbsPath() {
		return file.getAbsolutePath();
	}
	
	public String getFileURI() {
		return "formitsave://" + file.getAbsolutePath();
	}
	
	public String getName() {
		return file.getName();
	}
	
	/**
	 * Read from disk on each call, unlike the model date, which is fixed at construction.
	 */
	public long getFileLastModifiedDate() {
		return file.lastModified();
	}
	
}
