package com.selvomex.readyapp.ami;

import com.google.gson.annotations.SerializedName;

/**
 * A DTO class for the arguments of <code>ValidateExecutePayload</code> and <code>ValidateExecuteAuthenticatedPayload</code> commands
 */
public class ValidateExecutePayload
{
	/**
	 * Base64 JSON for ValidateExecutePayload, plain JSON for the authenticated variant; see
	 * AmiAmrUtil.parseCommandPayload.
	 */
	@SerializedName( "Payload" )
	public String payload;
}
