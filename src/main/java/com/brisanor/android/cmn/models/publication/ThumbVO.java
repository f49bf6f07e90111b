package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.io.File;

public class ThumbVO implements IEntry {

	public String vertical;
	public String horizontal;
	public String src;
	
	public ThumbVO(String vertical, String horizontal, String src) {
	
		this.vertical = vertical;
		this.horizontal = horizontal;
		this.src = src;
	}
	
	public FrameVO getFrameVO() {
		
		return null;
	}

	public File getFile() {
		// always try 2x if exists
		String url = vertical;
		String url2x = "";
		// For .png paths, and paths with no .jpeg or .jpg, url2x stays empty and the plain path is
		// used.
		if(url.indexOf(".png")==-1) {
			int jpegIdx = url.indexOf(".jpeg");
			int idx = jpegIdx != -1 ? jpegIdx : url.indexOf(".jpg");
			String sub = "@2x";
			String extension = jpegIdx != -1 ? sub+".jpeg" : sub+".jpg";
			if(idx != -1) {
				url2x = url.substring(0, idx)+extension;
			}
		}
		File tmpFile = new File(url2x);
		if(!tmpFile.exists()) {
			tmpFile = new File(url);
		}
		return tmpFile.exists() ? tmpFile : null;

	}
}
