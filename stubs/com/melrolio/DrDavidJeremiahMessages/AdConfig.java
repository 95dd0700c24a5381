// A stand-in for the ad service's settings: only the ad placement the screens name.
package com.melrolio.DrDavidJeremiahMessages;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
