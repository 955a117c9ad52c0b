/*
 * Holds a run's id, an amount and packet counts as plain public fields.
 */
package com.ixmenia.snake.ApiResult;

public class RundoneResult {
    public long runId;
    public double amount;
    public int packetCount;
    public int packetResult;
    public String packetDesc;
    public int totalPacketCount;
}
