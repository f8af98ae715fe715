package com.melbebex.www.jcprintersdk.bean;

/**
 * One entry of the printer's printing history.
 */
public class PrintingHistoryData {
}
