package com.lanmero.api.http.client.multipart.content;

import com.lanmero.api.http.client.multipart.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ContentBody Interface
 * 
 */
public interface ContentBody extends ContentDescriptor {

	/**
	 * Write to the output stream
	 * 
	 * @param out
	 *            the out
	 * @throws IOException
	 *             the iO exception
	 */
	void writeTo(final OutputStream out) throws IOException;

	/**
	 * Method getFilename.
	 * 
	 * @return String
	 */
	String getFilename();

	/**
	 * Takes the MultipartEntity.CallBackInfo for this body. The interface sets no rule on a null
	 * argument or on calling it more than once.
	 */
	void setCallBackInfo(final MultipartEntity.CallBackInfo callbackinfo);
}
