package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which is not served here: no ad ever fills.
 */
public interface MaxError {
    int NO_FILL = 204;

    int getCode();

    String getMessage();
}
