package com.skplanet.dodo;

/** Stand-in for the T store SDK's response (see IapPlugin): a JSON body. */
public class IapResponse {
	private final String mContent;

	IapResponse(String content) {
		mContent = content;
	}

	public int getContentLength() {
		return mContent.length();
	}

	public String getContentToString() {
		return mContent;
	}
}
