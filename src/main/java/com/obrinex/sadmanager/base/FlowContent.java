package com.obrinex.sadmanager.base;

/**
 * The content items of one flow step.
 */
public class FlowContent extends BaseContent {
}
