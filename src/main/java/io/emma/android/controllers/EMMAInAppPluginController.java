package io.emma.android.controllers;

import io.emma.android.plugins.EMMAInAppPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's in-app plugins, by the native ad template id each one shows.
 */
public class EMMAInAppPluginController {
    private final Map<String, EMMAInAppPlugin> plugins = new ConcurrentHashMap<>();

    public boolean isAvailablePlugin(String templateId) {
        return templateId != null && plugins.containsKey(templateId);
    }

    public EMMAInAppPlugin getInAppPlugin(String templateId) {
        return plugins.get(templateId);
    }
}
