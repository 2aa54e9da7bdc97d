package com.obrinex.adfactory.options;

/**
 * All the options of one show, as an engine's parser fills them.
 */
public abstract class AdOptionsCluster {
}
