// Stand-in for the crash-reporting SDK: the base class of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
