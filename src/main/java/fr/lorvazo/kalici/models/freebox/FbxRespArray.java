/*
 * Same reply envelope as FbxResp, but result is deserialized as an ArrayList of T for replies that
 * carry a list.
 */
package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FbxRespArray<T> {

    @SerializedName("error_code")
	public String errorCode;
	public String msg;
	public boolean success;
	public ArrayList<T> result;
	
}
