/*
 * Record filled by AdapterAPI.onLoadFailed. adv_id holds the source's int id as a string.
 */
package com.fl.saas.base.widget;

/**
 * One source's failure in a request, reported in the fill-fail report.
 */
public class ErrorInfo {
    public String adv_id;
    public String tagid;
    public int code;
    public int errorType;
    public String msg;
}
