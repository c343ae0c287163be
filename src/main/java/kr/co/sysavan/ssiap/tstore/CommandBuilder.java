package kr.co.sysavan.ssiap.tstore;

import kr.co.sysavan.ssiap.tstore.CommandRequest.Parameter;

/** Builds the JSON of T store commands. */
public class CommandBuilder {
	private final Converter mConverter = ConverterFactory.getConverter();

	public String requestPurchaseHistory(String appid) {
		// The command is named request_purchase_history and carries only the app id as its
		// parameter.
		return mConverter.toJson(CommandRequest.makeRequest("request_purchase_history", Parameter.makeParam(appid)));
	}
}
