package com.obrinex.sadmanager.base;

import java.util.Map;

/**
 * One banner-space event: its key, the parameters it asks of the analytics event, and its content.
 */
public interface IBannerSpace {

    String getEventKey();

    IBannerSpaceContent getBannerSpaceContent();

    Map<String, Object> getParameters();
}
