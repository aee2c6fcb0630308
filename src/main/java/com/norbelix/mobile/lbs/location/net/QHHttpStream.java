/*
 * Wraps one HttpURLConnection for a single request. The constructor opens it, sets headers and
 * timeouts and, for POST, writes the body, gzip-compressed when it is 8 bytes or longer. create
 * then sends the request, picks the normal or error stream by response code and can copy the
 * response headers into a buffer. A read overload then consumes the body, and release closes the
 * stream and disconnects. The read methods depend on create having run; before that the stream is
 * null and they return 0.
 */
package com.norbelix.mobile.lbs.location.net;

import android.os.Build;
import android.text.TextUtils;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

class QHHttpStream
{
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	/**
	 * Count of bytes returned so far by read(byte[], int); the line-based read overloads do not
	 * advance it.
	 */
	private long position = 0;

	public QHHttpStream( final String url, final boolean usePost, final byte[] postData,
			final HashMap<String, String> headers, final int timeOut ) throws IOException
	{
		this.connection = (HttpURLConnection) ( new URL( url ) ).openConnection();
		if ( this.connection != null )
		{
			try
			{
				// headers must not be null; a null map fails here and reaches the caller as an
				// IOException after the connection is dropped.
				for ( final Iterator<String> iter = headers.keySet().iterator(); iter.hasNext(); )
				{
					String key = iter.next();
					this.connection.setRequestProperty( key, headers.get( key ) );
				}
				// Applies only on API levels 14 through 18.
				if ( Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19 )
				{
					this.connection.setRequestProperty("Connection", "Close");
				}
				// Set after the caller's headers, so it replaces any User-Agent the map supplied.
				this.connection.setRequestProperty( "User-Agent", "haosou_loc_" + QHUtil.getVersion() );
				// The same timeout, in milliseconds, bounds both connecting and each read.
				this.connection.setConnectTimeout( timeOut );
				this.connection.setReadTimeout( timeOut );
				if ( usePost )
				{
					this.connection.setRequestMethod( "POST" );
					this.connection.setDoOutput( true );
					this.connection.setDoInput( true );
					if ( postData != null )
					{
						//小于8的数据不压缩
						if( postData.length<8 )
						{
							// Fixed-length mode needs the exact byte count of what is written
							// next.
							this.connection.setFixedLengthStreamingMode( postData.length );
							OutputStream os = this.connection.getOutputStream();
							if ( os != null )
							{
								os.write( postData );
								os.flush();
							}
						}
						else
						{
							// zipData also adds the Content-Encoding header, which has to happen
							// before getOutputStream starts the request.
							byte[] zData = zipData(postData);
							this.connection.setFixedLengthStreamingMode( zData.length );	
							OutputStream os = this.connection.getOutputStream();
							if ( os != null )
							{
								os.write( zData );
								os.flush();
							}
							if(QHUtil.sDebug)
							{
								// Percent saved: 30 compressed bytes from 100 gives floor(30.0) =
								// 30 and logs 30,100=70.
								Double zRate = Math.floor(zData.length*100.0f/postData.length);
								QHUtil.dump( "zipRate", "rate:" + zData.length+","+postData.length+"="+(100-zRate.intValue()));
							}
						}
						
					}
				}
			}
			catch ( final Throwable ee )
			{
				// On failure the connection is closed and the error is passed on to the caller.
				this.connection.disconnect();
				// Anything that is not already an IOException is wrapped in one, so callers see a
				// single exception type.
				if ( ee instanceof IOException )
					throw (IOException) ee;
				throw new IOException( ee );
			}
		}
	}

	/**
	 * Closes the stream, then disconnects even if closing failed; nulling both makes a second call
	 * do nothing.
	 */
	public final void release() throws IOException
	{
		try
		{
			if ( this.inputStream != null )
			{
				this.inputStream.close();
				this.inputStream = null;
			}
		}
		finally
		{
			if ( this.connection != null )
			{
				this.connection.disconnect();
				this.connection = null;
			}
		}
	}

	public final boolean setPosition( long newPosition )
	{
		return false;
	}

	/**
	 * finish() writes the gzip trailer before the bytes are copied out; as a side effect the
	 * request is marked as gzip-encoded.
	 */
	private byte[] zipData(byte[] inputData) throws IOException
	{
		ByteArrayOutputStream bos = null;
		GZIPOutputStream gzip = null;
		byte[] result = null;
		
		try
		{
			bos = new ByteArrayOutputStream();
			gzip = new GZIPOutputStream(bos);
			gzip.write(inputData);
			gzip.finish();
			
			result = bos.toByteArray();
		}
		finally
		{
			bos.close();
			if(gzip!=null)        
			{
				gzip.close();
			}	
		}
		
		connection.setRequestProperty("Content-Encoding", "gzip");
		
		return result;
	}
	
	/**
	 * Sends the request and returns the HTTP status code. A code of 400 or above selects the error
	 * stream and anything lower the normal input stream; an IOException with a lower code is
	 * rethrown. When responseHeader is given, each header is appended as Name: v1,v2 plus a
	 * newline, skipping the status line, whose key is null.
	 */
	public final int create( final StringBuffer responseHeader ) throws IOException
	{
		boolean success = false;
		int responseCode = 0;
		
		try
		{
		    try
            {
		        this.inputStream = new BufferedInputStream( this.connection.getInputStream() );
				success = true;
				responseCode = this.connection.getResponseCode();
            }
		    catch (IOException e)
		    {
		    	if ( this.connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST )
		    		responseCode = this.connection.getResponseCode();
		    	else
		    		throw e; 
            } 
			
		}
		finally
		{
			// Runs whenever getInputStream failed, including when that exception is rethrown.
			if ( !success )
				responseCode = this.connection.getResponseCode();
		}
		
		if ( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST )
			this.inputStream = this.connection.getErrorStream();
		else 
			this.inputStream = this.connection.getInputStream();
		
		if ( responseHeader != null )
		{
			Set<Entry<String, List<String>>> entries = this.connection.getHeaderFields().entrySet(); 
		    for ( final Iterator<Entry<String, List<String>>> iter = entries.iterator(); iter.hasNext(); )
		    {
		    	Entry<String, List<String>> entry = iter.next();
		    	if ( entry.getKey() != null && entry.getValue() != null )
		    		responseHeader.append( entry.getKey() +  ": " + TextUtils.join( ",", entry.getValue() ) + "\n");
		    }
		}
		
		return responseCode;
	}

	public final boolean isExhausted()
	{
		return false;
	}

	public final long getPosition()
	{
		return this.position;
	}

	public final long getTotalLength()
	{
		return -1;
	}

	/**
	 * Returns the count read, -1 at end of stream or 0 without a stream; only positive counts
	 * advance position.
	 */
	public final int read( final byte[] buffer, final int length ) throws IOException
	{
		int readLength = 0;
		if ( this.inputStream != null && ( readLength = this.inputStream.read( buffer, 0, length ) ) > 0 )
			this.position += readLength;
		return readLength;
	}	
	
	/**
	 * Appends every remaining line to ret without clearing it and returns the list's total size,
	 * earlier entries included. Closing the readers also closes the response stream.
	 */
	public final int read( ArrayList<String> ret ) throws IOException
	{
		if(inputStream == null)
		{
			return 0;
		}
		
		InputStreamReader isreader = null;
		BufferedReader bfreader = null;
		try
		{	
			isreader = new InputStreamReader(inputStream);  
			bfreader = new BufferedReader(isreader);
			
			String line;
			while ((line = bfreader.readLine()) != null)
				ret.add(line);
		}
		finally
		{
			if(bfreader!=null)
				bfreader.close();
			if(isreader!=null)
				isreader.close();
		}
		
		return ret.size();
	}
	
	/**
	 * Replaces ret with the remaining body with line terminators dropped: a body of a, newline, b
	 * gives ab and returns 2. Uses the platform default charset and closes the stream at the end.
	 */
	public final int read( StringBuilder ret ) throws IOException
	{
		if(inputStream == null)
		{
			return 0;
		}
		
		ret.setLength(0);
		
		InputStreamReader isreader = new InputStreamReader(inputStream);   
		BufferedReader bfreader = new BufferedReader(isreader);  
		
		String line;
		while ((line = bfreader.readLine()) != null)
			ret.append(line);
		
		bfreader.close();
		isreader.close();
		
		return ret.length();
	}
	
}
