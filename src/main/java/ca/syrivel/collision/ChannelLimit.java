/*
 * Declares an abstract limit class that carries no members or logic.
 */
package ca.syrivel.collision;

public abstract class ChannelLimit {}
