/*
 * Declares an abstract class whose static prepare method has an empty body.
 */
package ca.syrivel.collision;

public abstract class ChannelSetup {


    public static void prepare() {
    }
}
