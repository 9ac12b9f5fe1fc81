/*
 * Maps the server's XML Result element onto a result code and an optional cause, with isSuccess
 * true only for code 0.
 */
package com.velbetec.speechtrainer.testprep.web;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "Result")
public class RegistrationResponse {

    /**
     * Returns null instead of throwing when the XML cannot be read.
     */
    public static RegistrationResponse parse(final String response){

        RegistrationResponse parsedResponse = null;

        try{
            parsedResponse = new Persister().read(RegistrationResponse.class, response);
        }catch (Exception e){ }

        return  parsedResponse;
    }

    /**
     * ResultCode is required, so a reply without it fails parsing and parse returns null; the -100
     * default therefore shows only on instances built directly.
     */
    @Element(name = "ResultCode")
    public int mResultCode = -100;

    @Element(name ="Cause", required = false)
    public String mCause = "Success";

    public boolean isSuccess(){
        return mResultCode == 0;
    }
}
