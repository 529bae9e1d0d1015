/*
 * Request body pairing an MSISDN with a boolean response code.
 */
package com.beltatro.android.client.models.Requests;

public class MsisdnResponseCode
{
    String msisdn;
    boolean responseCode;

    public MsisdnResponseCode(String msisdn, boolean responseCode)
    {
        this.msisdn = msisdn;
        this.responseCode = responseCode;
    }
}
