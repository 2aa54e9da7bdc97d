package com.obrinex.adfactory.options;

/**
 * One group of show options, parsed from its own map.
 */
public abstract class AdOption {
}
