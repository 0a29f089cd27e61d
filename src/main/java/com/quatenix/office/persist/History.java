/*
 * Holds the viewing state for one opened document: its source URI, an optional local copy URI,
 * scale, reflow flag, vertical offset, temp directory name, timestamp, version and an extra
 * Bundle. Both URI setters pass their input through getUriString, so these fields hold either an
 * empty string or a normalized URI string, never null. The local copy is preferred over the source
 * when a filesystem path is needed. isTempFile and isStream classify the document by the path part
 * of the local URI, while isNdrive looks only at the source URI. toString formats every field,
 * including the derived local path, for logging.
 */
package com.quatenix.office.persist;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.quatenix.office.utils.ConfigUtil;
import com.quatenix.office.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class History
{
	private String uri = "";
	private float scale = -1;
	/**
	 * The starting reflow value is read from ConfigUtil when each instance is created, not fixed
	 * in code.
	 */
	private boolean reflow = ConfigUtil.isNaverOrWorksOrNCS();
	private int offsetY = 0;
	private String tempDirName = "";
	private long dateTime = 0;
	private String localUri = "";
	private int version = 0;
	private Bundle additionalinfo = null;

    /**
     * A single static formatter is shared by all instances; toString is its only user.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    
    public String getUri() {
        return uri;
    }

    public float getScale() {
        return scale;
    }

    public boolean isReflow() {
        return reflow;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setUri(final String uri) {
        // A null or empty argument is stored as "", and a bare absolute path is stored as a file
        // URI.
        this.uri = getUriString(uri);
    }

    public void setScale(final float scale) {
        this.scale = scale;
    }

    public void setReflow(final boolean reflow) {
        this.reflow = reflow;
    }

    public void setOffsetY(final int offsetY) {
        this.offsetY = offsetY;
    }

    public String getTempDirName() {
        return tempDirName;
    }

    public void setTempDirName(final String tempDirName) {
        // Null is mapped to "" so callers never see null from the getter.
        this.tempDirName = tempDirName == null ? "" : tempDirName;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(final long dateTime) {
        this.dateTime = dateTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(final String localUri) {
        this.localUri = getUriString(localUri);
    }

    public static String getUriString( String src )
    {
    	if( src == null || src.isEmpty() )
    		return "";
    	String tmp = src;
		if( tmp.startsWith("/"))
		{
			tmp = "file://" + src.replace("//", "/");
		}
		Uri parsed = Uri.parse(tmp);
		return parsed.toString();
    }

    public static String getFileName( String filePath )
    {
    	if( filePath == null ) {
            return "";
        }
    	
    	if( filePath.contains("://"))
    	{
    		Uri uri = Uri.parse(filePath);
    		filePath = uri.getLastPathSegment();
    	}
    	
    	if( filePath == null ) {
            return "";
        }
    	
    	// For a plain path, the text after the last slash is returned; a string without any slash
    	// is returned whole.
    	int pos = filePath.lastIndexOf('/');
    	
    	if( pos >= 0 )
    		filePath = filePath.substring(pos + 1);
    	
    	return filePath;
    }
    
    public String getFileName()
    {
    	return getFileName(getUri());
    }

    public String getLocalFilePath()
    {
    	// An empty local URI falls back to the source URI.
    	String path = localUri.length() == 0 ? uri : localUri;

    	if( path.startsWith("file://"))
    	{
    		path = path.substring("file://".length());
    	}
    	else if( path.startsWith ("ndrive://"))
    	{
    		path = "";
    	}

    	return path; 
    }

    public Bundle getAdditionalinfo() {
        return additionalinfo;
    }

    public void setAdditionalinfo(final Bundle additionalinfo) {
        this.additionalinfo = additionalinfo;
    }

	public boolean isNdrive()
	{
		return uri.startsWith("ndrive://");
	}
	
	/**
	 * An empty source URI counts as temporary whatever the local URI holds. Otherwise the result
	 * is true only when the local URI's path lies under "/data/data/".
	 */
	public boolean isTempFile()
	{
		boolean result = false;

		if( uri == null || uri.equals("") ) {
            result = true;
        } else {
			Uri f = Uri.parse( localUri );
			if( f != null )
			{
				String path = f.getPath();
				if( path != null )
					result = path.startsWith("/data/data/");
			}
		}

		return result;
	}

	/**
	 * Unlike isTempFile, an empty source URI gives false here. Otherwise the result is true when
	 * the local URI's path starts with the absolute path of the content-copy directory.
	 */
	public boolean isStream(final Context context) {
		boolean result = false;

		if( uri != null && !uri.equals("") ) {
			Uri f = Uri.parse( localUri );
			if( f != null )
			{
				String path = f.getPath();
				if( path != null ) {
					File dir = Util.getContentCopyDir(context);
					String cachePath = dir.getAbsolutePath();
					result = path.startsWith(cachePath);
				}
			}
		}

		return result;
	}

    @Override
    public String toString()
    {
        // A dateTime of 0 prints as the epoch instant in the default time zone; the local path
        // shown is derived through getLocalFilePath.
        return "History{" +
                "URI='" + uri + '\'' +
                ", localUri='" + localUri + '\'' +
                ", scale=" + scale +
                ", reflow=" + reflow +
                ", offsetY=" + offsetY +
                ", tempDirName='" + tempDirName + '\'' +
                ", dateTime=" + FORMATTER.format(new Date(dateTime)) +
                ", version=" + version +
                ", localFilePath='" + getLocalFilePath() + '\'' +
                ", additionalinfo=" + Util.fromBundle(additionalinfo) +
                '}';
    }
}
