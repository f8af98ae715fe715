package com.melbebex.www.jcprintersdk;

/**
 * The firmware-upgrade messages under the names PrinterInfoSetterImpl uses; each is the same
 * value as its CommandConstants twin.
 */
public class InstructionConstants {
    /** XOR-checked path: the printer took the whole image. */
    public static final byte[] BBC_UPGRADE_SUCCESS = CommandConstants.UPDATE_SUCCESS_RESPONSE;
    /** XOR-checked path: the printer failed to take the image. */
    public static final byte[] BBC_UPGRADE_FAILED = CommandConstants.UPDATE_FAILURE_RESPONSE;
    /** CRC path: the printer asks for the image CRC. */
    public static final byte[] CRC_CHECK_REQUEST = CommandConstants.CRC_CHECK_REQUEST;
    /** CRC path: the printer took the whole image. */
    public static final byte[] CRC_UPGRADE_COMPLETE = CommandConstants.CRC_UPDATE_SUCCESS;
    /** CRC path: the host's acknowledgement of it. */
    public static final byte[] CRC_UPGRADE_COMPLETE_ACK = CommandConstants.CRC_UPDATE_ACK;
    /** CRC path: the printer failed to take the image. */
    public static final byte[] CRC_UPGRADE_FAILED = CommandConstants.CRC_UPDATE_FAILURE;
}
