// Stand-in for Fabric's Kit: the base type of what Fabric.with(...) accepts; it carries no behaviour.
package io.fabric.sdk.android;

public abstract class Kit {
}
