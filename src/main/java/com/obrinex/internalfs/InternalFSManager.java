/*
 * Ad factory for the internal_fs engine. The constructor installs an InternalFSHandler bound to
 * the activity subject. It then calls loadResources with the resource set {"internal"} and four
 * SmartAdLoader sources, one each for start offer, offer, special offer and alert. The overridden
 * hooks supply an InternalEntity per option map, a parser built from the current activity, an
 * InternalOptionsCluster, and no resource names.
 */
package com.obrinex.internalfs;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.internalfs.options.InternalOptionsCluster;
import com.obrinex.internalfs.options.parser.InternalOptionsParser;
import com.obrinex.sadmanager.loading.SmartAdLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InternalFSManager extends AdFactory {
    private static final String TAG = "eco-internal-manager";
    private final String engine = "internal_fs";

    public InternalFSManager() {
        initAdHandler(new InternalFSHandler(activity));
        loadResources(
                new HashSet<String>() {{
                    add("internal");
                }},
                SmartAdLoader.load("internal_start_offer", engine),
                SmartAdLoader.load("internal_offer", engine),
                SmartAdLoader.load("internal_special_offer", engine),
                SmartAdLoader.load("internal_alert", engine)
        );
    }

    @Override
    protected IBaseEntity getEntity(Map<String, Object> options){
        return new InternalEntity(options);
    }

    @Override
    protected AdOptionsParser getParser() {
        // The parser receives whatever activity the subject holds at the time of the call, which
        // is null if none has been emitted yet.
        return new InternalOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new InternalOptionsCluster();
    }

    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> item) {
        // An internal item names no resources, so the list is always empty.
        return new ArrayList<>();
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected String getEngine() {
        return engine;
    }

}
