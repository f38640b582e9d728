package com.elratia.intermapper.flows;

/**
 * Named by an unused field of NSFlows; it has no members.
 */
public class ComponentResizer {
}
