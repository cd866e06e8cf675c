package com.yh.zenrovo.agent;

/**
 * Stand-in for the conversion agent's callback type: the project only passes it around.
 */
public interface ConvertCallback {
}
