package com.ipaynow.plugin.manager.route.dto;

/** Stand-in for the ipaynow plugin's payment result. */
public class ResponseParams {

    public String respCode;
    public String errorCode;
    public String respMsg;
}
