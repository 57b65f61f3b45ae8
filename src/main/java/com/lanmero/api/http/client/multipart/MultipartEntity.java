package com.lanmero.api.http.client.multipart;

import com.lanmero.api.HttpUtils;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data 请求体：字符串字段和文件字段按加入顺序写出。
 */
public class MultipartEntity extends AbstractHttpEntity {

	private final String mBoundary = "----" + System.nanoTime();
	private final List<String> mNames = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + mBoundary);
	}

	public void addPart(String name, String value) {
		mNames.add(name);
		mValues.add(value);
	}

	public void addPart(String name, File file) {
		mNames.add(name);
		mValues.add(file);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < mNames.size(); i++) {
			Object value = mValues.get(i);
			String head = "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + mNames.get(i) + "\"";
			if (value instanceof File) {
				head += "; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: application/octet-stream";
			} else {
				head += "\r\nContent-Type: text/plain; charset=UTF-8";
			}
			out.write((head + "\r\n\r\n").getBytes("UTF-8"));
			if (value instanceof File) {
				out.write(HttpUtils.readAll(new FileInputStream((File) value)));
			} else {
				out.write(((String) value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	public static class CallBackInfo {
	}
}
