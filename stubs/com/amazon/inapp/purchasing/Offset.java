package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's update offset (see PurchasingManager): a string. */
public final class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");
	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	public static Offset fromString(String value) {
		return new Offset(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Offset && ((Offset) o).mValue.equals(mValue);
	}

	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	@Override
	public String toString() {
		return mValue;
	}
}
