/*
 * A final class with only a private constructor, so nothing can instantiate or extend it.
 */
package ca.syrivel.collision;

public final class ChannelIds {
    private ChannelIds() {}
}
