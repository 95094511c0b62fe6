// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview): whether users may drag it.
package com.yarolegovich.discretescrollview;

public enum DSVScrollConfig {
    ENABLED, DISABLED
}
