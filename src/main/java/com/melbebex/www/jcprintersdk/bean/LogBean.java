package com.melbebex.www.jcprintersdk.bean;

/**
 * The printer's log.
 */
public class LogBean {
}
