package kr.co.sysavan.ssiap.tstore;

import java.util.ArrayList;
import java.util.List;

/** A T store IAP answer: {"api_version","identifier","method","result":{...}}. */
public class Response {
	public String api_version;
	public String identifier;
	public String method;
	/**
	 * Set whenever JsonConverter.fromJson returns a Response.
	 */
	public Result result;

	public static class Result {
		public String code;
		public String message;
		public String txid;
		public String receipt;
		public int count;
		/**
		 * Starts empty and is never null. An answer without products leaves it empty.
		 */
		public List<Product> product = new ArrayList<Product>();

		@Override
		public String toString() {
			return "code:" + code + " message:" + message + " txid:" + txid + " receipt:" + receipt + " count:" + count + " product:" + product;
		}
	}

	public static class Product {
		public String id;
		public String name;
		public String kind;
		public String startDate;
		public String endDate;
		/**
		 * Null when the product had no status object.
		 */
		public Status status;

		@Override
		public String toString() {
			return id + " " + name + " " + kind + " " + startDate + " " + endDate + " " + status;
		}
	}

	public static class Status {
		public String code;
		public String message;

		@Override
		public String toString() {
			return code + " " + message;
		}
	}

	@Override
	public String toString() {
		return "api_version:" + api_version + " identifier:" + identifier + " method:" + method + " result:{" + result + "}";
	}
}
