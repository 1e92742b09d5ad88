package io.emma.android.controllers;

import io.emma.android.plugins.EMMAInAppPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's in-app plugins, by the native ad template id each one shows.
 */
public class EMMAInAppPluginController {
    /**
     * A concurrent map, so registration and lookup may run on different threads.
     */
    private final Map<String, EMMAInAppPlugin> plugins = new ConcurrentHashMap<>();

    /**
     * Registers a plugin for the native ads of the template its getId names.
     */
    public void addInAppPlugin(EMMAInAppPlugin plugin) {
        // A plugin with the same id replaces the earlier one; a null id throws, since
        // ConcurrentHashMap rejects null keys.
        plugins.put(plugin.getId(), plugin);
    }

    public boolean isAvailablePlugin(String templateId) {
        // The null check keeps containsKey from throwing, since ConcurrentHashMap rejects null
        // keys.
        return templateId != null && plugins.containsKey(templateId);
    }

    public EMMAInAppPlugin getInAppPlugin(String templateId) {
        return plugins.get(templateId);
    }
}
