/*
 * Holds the InternalAdOptions that InternalOptionsParser stores on it; the field stays null until
 * it is set.
 */
package com.obrinex.internalfs.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

public class InternalOptionsCluster extends AdOptionsCluster {

    private InternalAdOptions internalAdOptions;

    public InternalAdOptions getInternalAdOptions() {
        return internalAdOptions;
    }

    public void setInternalAdOptions(InternalAdOptions internalAdOptions) {
        this.internalAdOptions = internalAdOptions;
    }
}
