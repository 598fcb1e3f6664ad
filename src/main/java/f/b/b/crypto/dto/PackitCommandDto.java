/*
 * Gson-bound command definition: a request string, a hex mask for the reply bytes, an operator,
 * and either one expected value or a list of values.
 */
package f.b.b.crypto.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackitCommandDto {
    @SerializedName("Request")
    public String request;
    @SerializedName("ResponseMask")
    public String responseMask;
    @SerializedName("ResponseOperator")
    public String responseOperator;
    @SerializedName("ResponseValue")
    public String responseValue;
    @SerializedName("ResponseValueArray")
    public List<String> responseValueArray;
}
