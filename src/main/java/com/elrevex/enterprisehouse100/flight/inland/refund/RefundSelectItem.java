package com.elrevex.enterprisehouse100.flight.inland.refund;

import java.io.Serializable;

/**
 * 退票页中可选择的一项
 */
public class RefundSelectItem implements Serializable {
}
