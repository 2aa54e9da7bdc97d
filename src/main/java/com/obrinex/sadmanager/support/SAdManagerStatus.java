package com.obrinex.sadmanager.support;

/**
 * Which kinds of content the app allows; each has the name the game passes to setAdStatus.
 */
public enum SAdManagerStatus {
    AllElemets("all"),
    RewardsAndOffers("rewards_and_offers"),
    RewardsOnly("rewards_only"),
    OffersOnly("offers_only"),
    Nothing("nothing");

    /**
     * get(String) matches this exactly, with case significant, so "All" finds nothing.
     */
    private final String name;

    SAdManagerStatus(String name) {
        this.name = name;
    }

    public String get() {
        return name;
    }

    /**
     * The status with that name, or null for an unknown name.
     */
    public static SAdManagerStatus get(String name) {
        // A null name also gives null, because no stored name equals null.
        for (SAdManagerStatus status : values()) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return null;
    }
}
