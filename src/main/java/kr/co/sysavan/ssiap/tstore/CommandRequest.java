/*
 * Holds one request as a method name plus a Parameter made of an app id, an optional action and a
 * list of product ids, all built through static factories and handed to Converter.toJson. A null
 * product-id array leaves product_id empty; otherwise each id is copied into it in order.
 */
package kr.co.sysavan.ssiap.tstore;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
	public final String method;
	public final Parameter param;
	
	private CommandRequest(final String method, final Parameter param) {
		this.method = method;
		this.param = param;
	}
	
	public static CommandRequest makeRequest(final String method, final Parameter param) {
		return new CommandRequest(method, param);
	}
	
	public static class Parameter {

		public final String appid;
		public final String action;
		/**
		 * The field is final but the list can still be changed by anyone holding the Parameter.
		 */
		public final List<String> product_id = new ArrayList<String>();
		
		private Parameter(String appid, String... productIDList) {
			this.appid = appid;
			this.action = null;
			if (productIDList != null) {
				for (String pid : productIDList) {
					product_id.add(pid);
				}
			}
		}
		
		private Parameter(String appid, String action, String... productIDList) {
			this.appid = appid;
			this.action = action;
			if (productIDList != null) {
				for (String pid : productIDList) {
					product_id.add(pid);
				}
			}
		}
		
		/**
		 * makeParam("app", "p1", "p2") lands here with action null and product_id [p1, p2]; an
		 * action is only taken when the third argument is a String[].
		 */
		public static Parameter makeParam(final String appid, final String... productIDList) {
			return new Parameter(appid, productIDList);
		}
		
		public static Parameter makeParam(final String appid, final String action, final String[] productIDList) {
			return new Parameter(appid, action, productIDList);
		}
	}
}
