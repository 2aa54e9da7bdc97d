package com.obrinex.sadmanager.base;

import java.util.Map;

public interface IContentItem {

    String id();

    String type();

    Map<String, Object> arguments();

    void setType(String type);

    IContentItem clone();

    IContentItem cloneWithNewId(String newId);

    Map<String, Object> cloneMap(Map<String, Object> sourceMap);

    /** The whole item as one map: id, type and the arguments. */
    Map<String, Object> map();
}
