package com.google.sample.castcompanionlibrary.cast.callbacks;

/**
 * Replacement of the Cast Companion Library's VideoCastConsumerImpl (the library is not served): a
 * consumer that ignores every event, for subclasses to override the ones they need.
 */
public class VideoCastConsumerImpl implements IVideoCastConsumer {
}
