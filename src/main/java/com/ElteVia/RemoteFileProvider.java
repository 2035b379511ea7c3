/*
 * Keeps a local copy of a remote file current and hands it to a RemoteFileListener. getFile seeds
 * the copy from the app's assets when none exists, and it starts a background download when the
 * copy was missing or is more than a day old. refreshFile requests a download unconditionally.
 * Both then call the listener at once with whatever local file exists, or null, and a finished
 * download calls it again through RemoteFileLoader.
 */
package com.ElteVia;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Date;

public class RemoteFileProvider 
{
	private File localDir;
	private String localFile;
	private String remoteURL;
	private RemoteFileListener fileListener;
	private AssetManager assets;
	private String onRemoteLoadedMessage;	
	/**
	 * Replaced for each download; the first instance lets isLoading be asked before any download
	 * has started.
	 */
	private RemoteFileLoader fileLoader;
	
	public RemoteFileProvider(File localDir, String localFile, String remoteURL, AssetManager assets, RemoteFileListener fileListener)
	{
		this.localDir = localDir;
		this.localFile = localFile;
		this.remoteURL = remoteURL;
		this.fileListener = fileListener;
		this.assets = assets;
		
		fileLoader = new RemoteFileLoader(localDir, localFile, remoteURL, fileListener);
	}
	    
	public void setOnRemoteLoadedMessage(String message)
	{
		onRemoteLoadedMessage = message;
		// Also passed to the current loader so that a download already under way delivers it.
		fileLoader.setOnRemoteLoadedMessage(message);
	}
	
	private File getLocalFile()
	{
		File file = new File(localDir, localFile);
    	// Returns null when no copy exists yet.
    	if ( file.exists() ) return file;    
    	return null;
	}
	
	/**
	 * Gets file from cache if exists, if not gets package file and loads the new remote file
	 */
	public void getFile ()
	{	
    	File file = getLocalFile();
    	if ( file == null )
    	{
    		getPackageFile();
    		getRemoteFile();
    	}
    	else
    	{
    		// Age is now minus the file's last-modified time in milliseconds. The limit
    		// 24*60*60*1000 is 86,400,000, so a copy 25 hours old triggers a download and one 23
    		// hours old does not.
    		Date date1 = new Date(); 
    		Date date2 = new Date(file.lastModified());
    		// update if more than one day
    		if ( date1.getTime() - date2.getTime() > 24*60*60*1000 )
    			getRemoteFile();
    	}
	
    	// Read again because asset extraction may have just created the file; the download has
    	// only been started, so this call does not wait for its result.
    	file = getLocalFile();    	
    	fileListener.onFileLoaded(file, null);    	    	   	 
	}
	
	/**
	 * fetch the remote file and send it to file listeners
	 */
	public void refreshFile ()
	{	
		getRemoteFile ();
    	File file = getLocalFile();    	
    	fileListener.onFileLoaded(file, null);    	    	   	 			
	}
	
	/**
	 * Extract assets file
	 */
	private void getPackageFile()
	{
		AssetsFileProvider fileProvider = new AssetsFileProvider(assets, localDir, localFile);
		fileProvider.extractAssetsFile();
	}
	
	/**
	 * Load the remote file
	 */
	private void getRemoteFile()
	{
		// A request made while a download is in progress is dropped, not queued. A fresh loader is
		// built each time because an AsyncTask instance can be executed only once.
		if ( fileLoader.isLoading() ) return ;
		
		fileLoader = new RemoteFileLoader(localDir, localFile, remoteURL, fileListener);
		fileLoader.setOnRemoteLoadedMessage(onRemoteLoadedMessage);
		fileLoader.execute();
	}
	
	/**
	 * Like setRemoteURL, this takes effect only for the next loader created; the current loader
	 * keeps the old value.
	 */
	public void setLocalFile(String file)
	{
		localFile = file;
	}
	
	public void setRemoteURL(String url)
	{
		remoteURL = url;
	}
}
