// Stand-in for the ad SDK's settings type (the SDK is not rebuilt): this project calls none of its members.
package com.google.ads.config;

public interface g {
}
