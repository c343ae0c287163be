package com.kt.olleh.inapp.net;

/** Stand-in for one KT olleh usable item (see KTInAppActivity). */
public class ResDIListExpandRecord {
	private final String mDiId;

	public ResDIListExpandRecord(String diId) {
		mDiId = diId;
	}

	public String getDiID() {
		return mDiId;
	}

	public String getDiTitle() {
		return mDiId;
	}
}
