// Stand-in for the IBScanUltimate SDK and a scanner, which are not available here.
package com.integratedbiometrics.ibscanultimate;

public class IBScanException extends Exception {
    public enum Type {
        ROLLING_SMEAR,
        ROLLING_SHIFTED_HORIZONTALLY,
        ROLLING_SHIFTED_VERTICALLY,
        ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY,
        WET_FINGERS,
        DEVICE_INDEX_OUT_OF_RANGE,
    }

    private final Type type;

    public IBScanException(Type type) {
        super(type.name());
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
