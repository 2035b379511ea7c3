/*
 * Downloads a URL into a file in a local directory on an AsyncTask background thread and reports
 * the result to a RemoteFileListener. The bytes go first to a ".part" file, which is renamed over
 * the target only after the stream ends. The listener then gets the target, if it exists, with the
 * pending message when the rename succeeded and null otherwise. A loading flag checked at the
 * start makes doInBackground return at once if a run is already under way.
 */
package com.ElteVia;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RemoteFileLoader extends AsyncTask<String, Void, Void>{

	private File localDir;
	private String localFile;
	private String remoteURL;
	private RemoteFileListener fileListener;
	/**
	 * Sent only with a successful download, and cleared at the end of every run.
	 */
	private String onRemoteLoadedMessage = null;
	
	private Boolean loading = false;

	public RemoteFileLoader(File localDir, String localFile, String remoteURL, RemoteFileListener fileListener) 
	{		
		this.localDir = localDir;
		this.localFile = localFile;
		this.remoteURL = remoteURL;
		this.fileListener = fileListener;
	}
	
	/**
	 * Load remote file from remote url
	 */
    @Override
    protected Void doInBackground(String... params) 
    {    	
    	synchronized (loading) {
    		if ( loading ) return null;
    		loading = true;
		}
    	     	    	  
    	File file = new File(localDir, localFile);
    	File part = new File(localDir, localFile + ".part");
    	boolean loaded = false;

        try{ 
        	URL url = new URL(remoteURL); 
        	
        	URLConnection ucon = url.openConnection();
            // The download goes to a part file that replaces the copy only once it is whole. If
            // it fails, an older copy stays as it was and is passed to the listener without the
            // message.
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(part)) {
                // Copies one byte per call; BufferedInputStream serves these from its buffer
                // instead of reading the connection each time.
                int current = 0;
                while ((current = bis.read()) != -1) 
                    fos.write(current);
            }
            // renameTo returns false on failure, which leaves loaded false and withholds the
            // message.
            loaded = part.renameTo(file);
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        if ( file.exists() )
        	fileListener.onFileLoaded(file, loaded ? onRemoteLoadedMessage : null);
    	
        // Cleared whether or not the download worked, so a later run sends a message only if one
        // is set again.
        onRemoteLoadedMessage = null;
        
        // Any IOException is caught above, so the flag is also reset after a failed download, and
        // the provider can then start a new loader.
        loading = false;
       	return null;
    }

	/**
	 * Read by RemoteFileProvider before it starts a new download.
	 */
	public boolean isLoading() {
		return loading;
	}

	public void setOnRemoteLoadedMessage(String onRemoteLoadedMessage) {
		this.onRemoteLoadedMessage = onRemoteLoadedMessage;
	}
}
