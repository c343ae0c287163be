/*
 * Maps JSON text to responses and receipts, and requests to JSON.
 */
package kr.co.sysavan.ssiap.tstore;

public interface Converter {

	public Response fromJson(String jsonString);
	
	public VerifyReceipt fromJson2VerifyReceipt(String jsonString);
	
	public String toJson(CommandRequest request);
}
