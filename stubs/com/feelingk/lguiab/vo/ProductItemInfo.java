package com.feelingk.lguiab.vo;

/** Stand-in for LG U+'s product auth info (see LguIAPLib): an owned product with no end date. */
public class ProductItemInfo {
	private final String mPid;

	public ProductItemInfo(String pid) {
		mPid = pid;
	}

	public String getPid() {
		return mPid;
	}

	public String getProductName() {
		return mPid;
	}

	/** yyyyMMddHHmmss */
	public byte[] getEndDate() {
		return "99991231235959".getBytes();
	}
}
