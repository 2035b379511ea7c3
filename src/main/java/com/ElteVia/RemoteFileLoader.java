package com.ElteVia;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads remoteURL into localDir/localFile and then calls the listener on the background
 * thread.
 */
public class RemoteFileLoader extends AsyncTask<String, Void, Void>{

	private File localDir;
	private String localFile;
	private String remoteURL;
	private RemoteFileListener fileListener;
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
    	// A second run started while a download is in progress returns at once without notifying.
    	synchronized (loading) {
    		if ( loading ) return null;
    		loading = true;
		}
    	     	    	  
    	File file = new File(localDir, localFile);

        try{ 
        	URL url = new URL(remoteURL); 
        	
        	URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is); 
            
            // This overwrites any existing copy. If the download fails, an older or partly written
            // file still exists and is still passed to the listener.
            FileOutputStream fos = new FileOutputStream(file);
            		            
            int current = 0;
            while ((current = bis.read()) != -1) 
                fos.write(current);
            
            fos.close();
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        if ( file.exists() )
        	fileListener.onFileLoaded(file, onRemoteLoadedMessage);
    	
        // The message is used once. Later downloads pass null unless it is set again.
        onRemoteLoadedMessage = null;
        
        loading = false;
       	return null;
    }

	public boolean isLoading() {
		return loading;
	}

	public void setOnRemoteLoadedMessage(String onRemoteLoadedMessage) {
		this.onRemoteLoadedMessage = onRemoteLoadedMessage;
	}
}
