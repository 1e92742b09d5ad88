package io.emma.android;

import android.content.Context;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.exceptions.EMMASessionKeyException;
import io.emma.android.interfaces.EMMASessionStartListener;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * The SDK's entry point: starts the session and gives access to the running controller.
 */
public class EMMA {

    /**
     * The single instance, made on the first call; the method is synchronized so two threads never
     * make two instances.
     */
    private static EMMA instance;

    /**
     * Null until a session starts, and replaced by each later successful start; trackEvent checks
     * for null before using it.
     */
    private EMMAController controller;

    public static synchronized EMMA getInstance() {
        if (instance == null) {
            instance = new EMMA();
        }
        return instance;
    }

    /**
     * Saves the configuration, creates the controller, starts the install referrer process and
     * starts a foreground session; the listener, which may be null, hears when it has started. A
     * configuration without an API user or key starts nothing.
     */
    public void startSession(Context context, Configuration configuration, EMMASessionStartListener listener) {
        // The listener is set before the session starts, so it is already in place when the start
        // happens.
        if (createController(context, configuration)) {
            controller.setSessionStartListener(listener);
            controller.getReferrerController().startInstallReferrerConnection();
            controller.startSession();
        }
    }

    /**
     * As startSession, for an app running in the background: the user is updated, and no start
     * listener, install event or activity tracking follows.
     */
    public void startSessionBackground(Context context, Configuration configuration) {
        if (createController(context, configuration)) {
            controller.startSessionBackground();
        }
    }

    /**
     * Returns false, and keeps any earlier controller, when the session key could not be split;
     * otherwise it saves the configuration and makes a new controller.
     */
    private boolean createController(Context context, Configuration configuration) {
        // build() leaves these unset when the session key was missing or could not be read.
        if (configuration.getApiUser() == null || configuration.getApiKey() == null) {
            EMMALog.e("Session not started: the configuration has no valid session key");
            return false;
        }
        EMMAConfig.saveConfig(context, configuration);
        // The application context, so the controller holds no activity beyond that activity's
        // life.
        controller = new EMMAController(context.getApplicationContext());
        return true;
    }

    /**
     * The controller of the running session, or null before startSession.
     */
    public EMMAController getController() {
        return controller;
    }

    /**
     * Queues an event; the request's listener follows it.
     */
    public void trackEvent(EMMAEventRequest request) {
        // Events tracked before startSession are dropped, not kept for later.
        if (controller == null) {
            EMMALog.w("Session not started: event " + request.getToken() + " discarded");
            return;
        }
        controller.getEventController().trackEvent(request);
    }

    /**
     * Session settings; the API user and key are the two parts of the session key.
     */
    public static class Configuration {
        private String urlBase;
        /**
         * Boxed types, so null marks a value the builder never set; the getters then return null.
         */
        private Integer queueTime;
        private String sessionKey;
        private String apiUser;
        private String apiKey;
        private String[] powlinkDomains;
        private String[] shortPowlinkDomains;
        private Boolean trackScreenEvents;
        private Boolean familiesPolicyTreatment;

        public String getUrlBase() {
            return urlBase;
        }

        public Integer getQueueTime() {
            return queueTime;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public String getApiUser() {
            return apiUser;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String[] getPowlinkDomains() {
            return powlinkDomains;
        }

        public String[] getShortPowlinkDomains() {
            return shortPowlinkDomains;
        }

        public Boolean trackScreenEvents() {
            return trackScreenEvents;
        }

        public Boolean isFamiliesPolicyTreatmentActive() {
            return familiesPolicyTreatment;
        }

        public static class Builder {
            /**
             * build() always returns this same object, so setter calls after build() still change
             * a configuration already built.
             */
            private final Configuration configuration = new Configuration();

            public Builder setSessionKey(String sessionKey) {
                configuration.sessionKey = sessionKey;
                return this;
            }

            /**
             * The API's base URL; it must end in "/ws/".
             */
            public Builder setUrlBase(String urlBase) {
                configuration.urlBase = urlBase;
                return this;
            }

            /**
             * Seconds between two sends of the queue.
             */
            public Builder setQueueTime(int seconds) {
                configuration.queueTime = seconds;
                return this;
            }

            public Builder setPowlinkDomains(String... domains) {
                configuration.powlinkDomains = domains;
                return this;
            }

            public Builder setShortPowlinkDomains(String... domains) {
                configuration.shortPowlinkDomains = domains;
                return this;
            }

            public Builder trackScreenEvents(boolean track) {
                configuration.trackScreenEvents = track;
                return this;
            }

            public Builder setFamiliesPolicyTreatment(boolean active) {
                configuration.familiesPolicyTreatment = active;
                return this;
            }

            /**
             * An invalid session key is logged and leaves the API user and key unset; EMMA then
             * starts no session with this configuration.
             */
            public Configuration build() {
                try {
                    // A missing key takes the same path as an invalid one: it is logged and no API
                    // user or key is set.
                    if (configuration.sessionKey == null) {
                        throw new EMMASessionKeyException("SessionKey is not set");
                    }
                    // If the second call throws, apiUser stays set and apiKey stays null;
                    // createController checks both.
                    configuration.apiUser = EMMAUtils.getApiUserFromSessionKey(configuration.sessionKey);
                    configuration.apiKey = EMMAUtils.getApiKeyFromSessionKey(configuration.sessionKey);
                } catch (EMMASessionKeyException e) {
                    EMMALog.e(e.getMessage());
                }
                return configuration;
            }
        }
    }
}
