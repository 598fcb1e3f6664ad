package f.b.b.crypto.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * One request plus the mask, operator and expected value or values for its response.
 */
public class PackitCommandDto {
    @c_2("Request")
    public String request;
    @c_2("ResponseMask")
    public String responseMask;
    @c_2("ResponseOperator")
    public String responseOperator;
    @c_2("ResponseValue")
    public String responseValue;
    @c_2("ResponseValueArray")
    public List<String> responseValueArray;
}
