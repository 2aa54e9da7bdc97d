/*
 * Banner-space content, whose settings are available both as a map, where EventHandler reads
 * "forced", and as JSON.
 */
package com.obrinex.sadmanager.base;

import java.util.Map;

import org.json.JSONObject;

public interface IBannerSpaceContent extends IBaseContent {

    Map<String, Object> settings();

    JSONObject jsonSettings();
}
