/*
 * Parses an Alipay authorization result map into its status, raw result text and an open id taken
 * from the "&"-separated result.
 */
package com.evrirel.takeouthorseman.model;

import java.util.Map;

/**
 * An Alipay authorization answer: its resultStatus, result text and, from the result's
 * "alipay_open_id" field, the account's open id.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String alipayOpenId;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves all three fields null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Example: "x=1&alipay_open_id=\"abc\"" splits into two pieces; the second gives
        // "\"abc\"", and with removeBrackets it becomes abc. If the key appears more than once,
        // the last one wins.
        for (String value : result.split("&")) {
            if (value.startsWith("alipay_open_id=")) {
                alipayOpenId = value.substring("alipay_open_id=".length());
                // Strips the quotes only when both ends are quotes and at least two characters
                // remain, so a lone quote is left unchanged.
                if (removeBrackets && alipayOpenId.startsWith("\"") && alipayOpenId.endsWith("\"") && alipayOpenId.length() > 1) {
                    alipayOpenId = alipayOpenId.substring(1, alipayOpenId.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getAlipayOpenId() {
        return alipayOpenId;
    }
}
