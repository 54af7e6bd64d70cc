package com.mediatek.telephony;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the modem's telephony extension that SarControllerService finds by reflection:
 * it answers OK to AT+ERFIDX=1,n and ERROR to anything else. On the test classpath only.
 */
public class MtkTelephonyManagerEx {
    private static final MtkTelephonyManagerEx DEFAULT = new MtkTelephonyManagerEx();

    public static MtkTelephonyManagerEx getDefault() {
        return DEFAULT;
    }

    public int invokeOemRilRequestRaw(byte[] command, byte[] response) {
        String line = new String(command, StandardCharsets.US_ASCII).trim();
        byte[] answer = (line.matches("AT\\+ERFIDX=1,\\d+") ? "OK" : "ERROR")
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }
}
