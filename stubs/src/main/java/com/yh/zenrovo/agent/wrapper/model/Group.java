package com.yh.zenrovo.agent.wrapper.model;

/**
 * Stand-in for the conversion agent's page group model: the project only passes it around.
 */
public class Group {
}
