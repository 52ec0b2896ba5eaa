/*
 * A class with nothing but a private constructor, so no outside code can instantiate it.
 */
package de.brirozo.mirrortrainers.dummy;

final class DummyBuilder {

    private DummyBuilder() {}
}
