/*
 * Generic Gson envelope for a box API reply: a success flag, an error code and message, and a
 * typed result.
 */
package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

public class FbxResp<T> {

    @SerializedName("error_code")
	public String errorCode;
	public String msg;
	public boolean success;
	public T result;
	
}
