package com.brisato.lib.controller;

/**
 * Holds a result: text content plus a code that is RES_DONE (1), RES_ERROR (-1) or RES_CLOSE (0).
 * An unset code is 0, which equals RES_CLOSE.
 */
public class InputData {
	public static final int RES_DONE = 1;
	public static final int RES_ERROR = -1;
	public static final int RES_CLOSE = 0;
	private String content;
	private int resCode;
	public String getContent() {
		return content;
	}
	public int getResCode() {
		return resCode;
	}
	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * @param resCode the resCode to set
	 */ 
	public void setResCode(int resCode) {
		this.resCode = resCode;
	}
	
	
}
