/*
 * Response holding an MSISDN and a string response code.
 */
package com.beltatro.android.client.models.Requests;

public class MsisdnResponseCodeResponse
{
    String msisdn;
    String responseCode;

    public String getResponseCode()
    {
        return responseCode;
    }
}
