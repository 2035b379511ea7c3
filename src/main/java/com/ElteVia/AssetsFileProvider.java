package com.ElteVia;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one bundled asset file into a local directory and hands back that copy.
 */
public class AssetsFileProvider {

    private File      localDir;
    private String    localFile;
    private AssetManager assets;

    public AssetsFileProvider (AssetManager assets, File localDir, String localFile){
        this.assets = assets;
        this.localDir = localDir;
        this.localFile = localFile;
    }

    /**
     * Copies in 1024-byte chunks to a part file that replaces the copy once it is whole. An
     * IOException is only printed, so callers must check that the returned file exists.
     */
    public void extractAssetsFile(){
        File part = new File(localDir, localFile + ".tmp");
        try (InputStream mInput = assets.open(localFile);
             OutputStream mOutput = new FileOutputStream(part)) {

            byte data[] = new byte[1024];
            int size;

            while ((size = mInput.read(data)) != -1) {
                mOutput.write(data, 0, size);
            }
            mInput.close();
            mOutput.flush();
            mOutput.close();
            part.renameTo(new File(localDir, localFile));

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * With forceRefresh false, an existing copy is reused untouched. With true, it is always
     * re-extracted over the old one.
     */
    public File getAssetsFile(boolean forceRefresh){
        // check if file exists
        File f = new File(localDir, localFile);

        if (!f.exists() || forceRefresh){
            extractAssetsFile();
            f = new File(localDir, localFile);
        }
        return f;
    }
}
