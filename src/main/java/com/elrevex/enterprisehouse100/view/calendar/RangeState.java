package com.elrevex.enterprisehouse100.view.calendar;

/**
 * Where a day lies in a selected range: its first day, a day inside, its last day, or none of them.
 */
public enum RangeState {
    NONE, FIRST, MIDDLE, LAST
}
