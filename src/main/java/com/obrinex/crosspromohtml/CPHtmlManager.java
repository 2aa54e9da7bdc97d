/*
 * Connects the HTML cross-promo pieces to the shared ad factory. It installs a CPHtmlHandler on
 * the factory's activity subject and requests "offer" resources loaded for type "video" and engine
 * "fs_html". The overrides give the factory its entity, parser, options cluster and resource file
 * names.
 */
package com.obrinex.crosspromohtml;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromohtml.options.CPHtmlOptionsCluster;
import com.obrinex.crosspromohtml.options.parser.CPHtmlOptionsParser;
import com.obrinex.sadmanager.loading.SmartAdLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CPHtmlManager extends AdFactory {

    private static final String TAG ="eco-cp-html-manager";
    private final String type = "video";
    private final String engine = "fs_html";


    public CPHtmlManager() {
        super();
        initAdHandler(new CPHtmlHandler(activity));
        loadResources(new HashSet<String>() {{
            add("offer");
        }}, SmartAdLoader.load(type, engine));
    }

    @Override
    protected IBaseEntity getEntity(Map<String, Object> options) {
        // optString returns an empty string when keysJson lacks "orientation", so the entity gets
        // "" rather than null.
        return new CPHtmlEntity(options, keysJson.getValue().optString("orientation"));
    }

    @Override
    protected AdOptionsParser getParser() {
        return new CPHtmlOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new CPHtmlOptionsCluster();
    }

    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> kindResource) {
        List<String> names = new ArrayList<>();
        String archiveHtml = (String)kindResource.getValue().get("archive_html");
        // Keeps the last path segment, e.g. "cdn/promo/pack.zip" gives "pack.zip"; a value with no
        // slash stays whole. A missing archive_html casts to null and throws here.
        names.add(archiveHtml.split("/")[archiveHtml.split("/").length - 1]);
        return names;
    }

    @Override
    protected String getEngine() {
        return engine;
    }
}
