package com.melbebex.www.jcprintersdk.bean;

/**
 * One entry of the printer's printing history.
 */
public class PrintingHistoryData {
    /** The record's number, from 1. */
    public int index;
    /** Label length printed. */
    public int usedMetres;
    /** UUID of the label's RFID tag, hex. */
    public String rfidUuid;
}
