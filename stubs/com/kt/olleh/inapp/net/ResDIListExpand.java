package com.kt.olleh.inapp.net;

import java.util.Vector;

/** Stand-in for KT olleh's usable item list (see KTInAppActivity). */
public class ResDIListExpand extends Response {
	private final Vector<ResDIListExpandRecord> mRecord;

	public ResDIListExpand(Vector<ResDIListExpandRecord> record) {
		mRecord = record;
	}

	public Vector<ResDIListExpandRecord> getRecord() {
		return mRecord;
	}
}
