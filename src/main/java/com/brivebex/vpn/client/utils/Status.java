package com.brivebex.vpn.client.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Return codes of the native sup_* calls and of the tunnel events they report.
 */
@Getter
@AllArgsConstructor
public enum Status {
    SUP_OP_SUCCESS(0),
    SUP_TE_CODE_SUCCESS(0);

    private final int code;
}
