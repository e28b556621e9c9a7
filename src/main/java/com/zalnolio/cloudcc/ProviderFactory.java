/*
 * Creates the ScreenshotProvider that ScreenshotController delegates to.
 */
package com.zalnolio.cloudcc;

public interface ProviderFactory {
    ScreenshotProvider create();
}
