/*
 * Wraps one parsed weight reading in a BodyWeightAdvData subclass. WeightProfile builds one from
 * each Weight Measurement notification and hands it to IMeasurementChangedCallback, and getType()
 * only forwards to the inherited getUnit().
 */
package com.normezo.test.bluetooth.profile.weight;

import com.normezo.test.bluetooth.profile.d156.BodyWeightAdvData;

/**
 * One reading of the weight scale's Weight Measurement characteristic (2A9D). It is a
 * BodyWeightAdvData with the same unit codes (KG 0x00, YB/pound 0x01, SJ/jin 0x10); the weight
 * screen reads the unit through getType().
 */
public class WeightAdvData extends BodyWeightAdvData {

    public WeightAdvData(final int unit, final float value, final long timestamp,
            final boolean isStable) {
        super(unit, value, timestamp, isStable);
    }

    /**
     * The unit code, the same value as getUnit().
     */
    public int getType() {
        return getUnit();
    }
}
