package io.emma.android.controllers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * EMMA security manager.
 * Stores whitelist domains.
 */
public class EMMASecurityController {

    /**
     * These hosts pass whenever a whitelist is set, even if not listed in it.
     */
    private List<String> emmaDomains = Arrays.asList("emma.io", "emmasolutions.net", "powlink.io", "pwlnk.io");
    private List<String> whitelist;

    private static EMMASecurityController INSTANCE = new EMMASecurityController();

    private EMMASecurityController(){
        //Private constructor
    }

    /**
     * Check if the url is in the EMMA domains. The method uses a method in the list {@link #emmaDomains}
     * @param url is the string with the url to validate
     * @return true if the host of the url is one of the emma domains or a subdomain of them and false otherwise
     */
    private Boolean checkEMMADomain(String url) {
        String host = getHost(url);
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String s : emmaDomains) {
            // The leading dot keeps hosts such as xemma.io from matching emma.io while subdomains
            // still match.
            if (host.equals(s) || host.endsWith("." + s))return true;
        }
        return false;
    }

    private static String getHost(String url) {
        try {
            String trimmed = url.trim();
            String host = new URI(trimmed).getHost();
            if (host == null && !trimmed.contains("://")) {
                host = new URI("http://" + trimmed).getHost();
            }
            return host;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Get the instance of the security controller to validate a list of domains
     * @return the single instance of the security controller
     */
    public static EMMASecurityController getInstance(){
        return INSTANCE;
    }

    /**
     * Get the domains that exists in the white list
     * @return all the domains used in a {@link java.util.List<String>}
     */
    public List<String> getWhitelist() {
        return whitelist;
    }

    /**
     * Save the domains in the whitelist
     * @param whitelist all the domains to save in {{@link #whitelist}}
     */
    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * Check if the url is allowed, using the method {@link #checkEMMADomain(String)} and the whitelist
     * @param url is a string with the domain to check
     * @return true if there is no whitelist, the url is empty, the url host is an EMMA domain or the url starts with a whitelisted entry whose host, when the entry names one, is the url's host, and false otherwise
     */
    public boolean urlInWhitelist(String url) {
        // No whitelist means every url is allowed; an empty url is allowed too.
        if (whitelist == null || url == null || url.equals("")) {
            return true;
        }
        if (checkEMMADomain(url)) {
            return true;
        }
        for (String s: whitelist) {
            String host = getHost(s);
            if (url.startsWith(s) && (host == null || host.equalsIgnoreCase(getHost(url)))) {
                return true;
            }
        }
        return false;
    }

}
